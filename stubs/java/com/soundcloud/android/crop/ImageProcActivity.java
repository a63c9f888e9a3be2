// Stand-in for com.soundcloud.android.crop.ImageProcActivity (an image-processing screen of a
// modified android-crop; android-crop 1.0.1, a dependency here, lacks it). This project only names
// the class (StudentService hides its bar while it is on top), so it is the crop screen of
// android-crop 1.0.1 under this name: started like CropImageActivity, it crops the same way.
package com.soundcloud.android.crop;

public class ImageProcActivity extends CropImageActivity {
}
