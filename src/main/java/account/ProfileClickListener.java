package account;

import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.DatePicker;

import com.brivafen.chaskapp.common.ImageUtils;
import com.brivafen.chaskapp.dataModel.Contact;
import com.brivafen.chaskapp.profile.EditProfileFragment;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.Calendar;

/**
 * The profile form's controls: 1 male, 0 female, 2 picture (the cropper, request 203), 3 birthday.
 */
public class ProfileClickListener implements View.OnClickListener {

    private final EditProfileFragment fragment;
    private final int control;

    public ProfileClickListener(EditProfileFragment fragment, int control) {
        this.fragment = fragment;
        this.control = control;
    }

    @Override
    public void onClick(View view) {
        if (control == 1) {
            fragment.updateGenderButtons(Contact.Gender.MALE);
        } else if (control == 0) {
            fragment.updateGenderButtons(Contact.Gender.FEMALE);
        } else if (control == 2) {
            fragment.startActivityForResult(CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAspectRatio(1, 1)
                    .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                    .setOutputUri(ImageUtils.createImageUri(fragment.getContext()))
                    .getIntent(fragment.getContext()), 203);
        } else {
            Calendar birthday = fragment.birthday;
            new DatePickerDialog(fragment.getContext(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                    Calendar picked = Calendar.getInstance();
                    picked.set(year, month, dayOfMonth);
                    fragment.showBirthday(picked);
                }
            }, birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH)).show();
        }
    }
}
