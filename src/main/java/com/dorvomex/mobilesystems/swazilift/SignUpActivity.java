/*
 * Checks five text fields, picks the endpoint from the checked radio button and posts the form on
 * a worker thread. Only an exact "Success" reply moves on to the login screen. Any other reply is
 * toasted and the screen stays.
 */
package com.dorvomex.mobilesystems.swazilift;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Sign-up screen. Posts the new account to the rider or driver endpoint, by the chosen type, and
 * on success opens the login screen with that type as its "decider".
 */
public class SignUpActivity extends AppCompatActivity {
    private EditText name, surname, phone, username, password;
    private RadioGroup rdG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        name = findViewById(R.id.name);
        surname = findViewById(R.id.surname);
        phone = findViewById(R.id.phone);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        rdG = findViewById(R.id.rdG);

        findViewById(R.id.signUp).setOnClickListener(view -> signUp());
    }

    private void signUp() {
        // One field gets an error per tap, the first empty one
        for (EditText field : new EditText[]{name, surname, phone, username, password}) {
            if (TextUtils.isEmpty(field.getText().toString())) {
                field.setError("Why leave this empty?");
                // The hint supplies the label, so a field hinted Surname yields "Surname can't be
                // empty".
                Toast.makeText(this, field.getHint() + " can't be empty", Toast.LENGTH_LONG).show();
                return;
            }
        }
        // The radio text is exactly "Driver" or "Rider", which MainActivity reads as its decider
        RadioButton checked = findViewById(rdG.getCheckedRadioButtonId());
        String userType = checked.getText().toString();
        // Every label except exactly "Driver" goes to the rider endpoint.
        String signUpUrl = "Driver".equals(userType)
                ? "https://api.example/swazilift/signuphandlerDriver.php"
                : "https://api.example/swazilift/signuphandler.php";
        // Read on the UI thread before the worker starts. Names and values alternate, as post()
        // expects.
        String[] form = {"name", name.getText().toString(), "surname", surname.getText().toString(),
                "phone", phone.getText().toString(), "username", username.getText().toString(),
                "password", password.getText().toString()};

        new Thread(() -> {
            String answer = Backend.post(signUpUrl, form);
            runOnUiThread(() -> {
                // Compared exactly, so a reply with extra text, or an "Error: " reply, counts as
                // failure.
                if ("Success".equals(answer)) {
                    Intent intent = new Intent(SignUpActivity.this, MainActivity.class);
                    intent.putExtra("decider", userType);
                    startActivity(intent);
                    // Finishing takes sign-up off the back stack, so Back from the login screen
                    // does not return here.
                    finish();
                } else {
                    Toast.makeText(SignUpActivity.this, answer, Toast.LENGTH_LONG).show();
                }
            });
        }).start();
    }
}
