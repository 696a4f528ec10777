package com.brivafen.chaskapp;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the welcome page and, swiped to, the create-profile page; CreateProfileFragment finishes it
 * with RESULT_OK once the profile is created.
 */
public class CreateProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_profile);

        ViewPager pager = (ViewPager) findViewById(R.id.create_profile_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new WelcomeFragment() : new CreateProfileFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
    }
}
