package com.brivafen.chaskapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivafen.chaskapp.common.DateUtils;
import com.brivafen.chaskapp.common.ImageUtils;
import com.brivafen.chaskapp.common.IntentExtras;
import com.brivafen.chaskapp.dataModel.Contact;

import org.parceler.Parcels;

/**
 * A contact's profile: picture, name, age and gender of the Contact handed over as a Parcelable.
 */
public class ProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Contact contact = Parcels.unwrap(getIntent().getParcelableExtra(IntentExtras.PARCELABLE_CONTACT));
        setTitle(contact.getName());
        ImageUtils.loadProfileImage(contact, (ImageView) findViewById(R.id.profile_image));
        ((TextView) findViewById(R.id.profile_name)).setText(contact.getName());
        ((TextView) findViewById(R.id.profile_age)).setText(getString(R.string.profile_age,
                DateUtils.getAge(contact.getBirthday())));
        ((TextView) findViewById(R.id.profile_gender)).setText(contact.getGender().toString(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
