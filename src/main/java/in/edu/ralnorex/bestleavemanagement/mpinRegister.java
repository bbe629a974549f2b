/*
 * Screen for setting a PIN, which SessionManager.checkLogin opens when the user is not logged in.
 * Its button stores the entered PIN and moves on to the dashboard.
 */
package in.edu.ralnorex.bestleavemanagement;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class mpinRegister extends AppCompatActivity {

    EditText regmPin;
    Button login;
    String mPin;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mpin_register);

        login = (Button) findViewById(R.id.setloginbtn);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The field is read at click time, so whatever text is present then is stored, an
                // empty field as an empty string.
                regmPin = (EditText) findViewById(R.id.regtempmPin);
                BestlmsSharedPreferences.saveSharedSetting(getApplicationContext(),"mPin",regmPin.getText().toString());

                Intent in = new Intent(mpinRegister.this,Dashboard.class);
                startActivity(in);
                // Finishing removes this screen from the back stack, so Back from the dashboard
                // does not return here.
                finish();
            }
        });
    }
}
