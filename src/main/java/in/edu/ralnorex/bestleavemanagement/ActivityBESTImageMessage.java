/*
 * Downloads one fixed remote image with Picasso when the screen is created and shows it in the
 * layout's image view.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class ActivityBESTImageMessage extends AppCompatActivity {
    String imageUrl =  "http://www.leave-portal.example/x/SRData/LMS/IMG_MESSAGE.jpg";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_message);
        ImageView imageView = (ImageView)findViewById(R.id.imageViewBESTMessage);
        // Picasso loads asynchronously, so the image appears after onCreate returns.
        Picasso.get().load(imageUrl).into(imageView);
    }
}
