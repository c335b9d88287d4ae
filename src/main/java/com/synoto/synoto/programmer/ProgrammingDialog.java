/*
 * Activity shown as a dialog that steps a user through a firmware update on ViewFlipper pages.
 * Page 1 is the progress page, 2 success, 3 the error message, and 4 the page after a passing
 * battery check. A correct password opens the firmware file named by the "uri" extra and starts a
 * FirmwareProgrammer for the "device" address, which first measures the battery. Continue then
 * switches that programmer to programming. Programmer callbacks arrive on its worker thread and
 * are posted to the main thread through mHandler.
 */
package com.synoto.synoto.programmer;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.synoto.synoto.R;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.NumberFormat;

public class ProgrammingDialog extends AppCompatActivity {
    ViewFlipper mViewFlipper;
    private FirmwareProgrammer mProgrammer;
    EditText mEditPassword;
    TextView mTxtStatus;
    TextView mTxtStatusError;

    /**
     * Created with the activity on the main thread, so runnables posted to it update views there.
     */
    Handler mHandler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taps outside the dialog do not close it, so a run cannot be abandoned that way.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.programming_dialog);

        mViewFlipper  = (ViewFlipper) findViewById(R.id.viewFlipper);
        mEditPassword  = (EditText) findViewById(R.id.editPassword);
        mTxtStatus  = (TextView) findViewById(R.id.txtStatus);
        mTxtStatusError = (TextView) findViewById(R.id.txtStatusError);

        bindCloseBtn(R.id.btnCancel);
        bindCloseBtn(R.id.btnDismiss);
        bindCloseBtn(R.id.btnDismiss2);

        findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exact, case-sensitive match. A wrong entry shows a toast and leaves the dialog
                // as it is.
                if (mEditPassword.getText().toString().equals("BatBoot")) {
                    try {
                        startProgramming();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(ProgrammingDialog.this, "Error opening firmware file", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ProgrammingDialog.this, "Password is incorrect. Please try again", Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the programmer created by startProgramming; the worker picks up the new
                // state on its next pass.
                mProgrammer.startProgramming();
                showPage(1);
            }
        });


        Log.d("ProgrammingDialog", "uri=" + getIntent().getStringExtra("uri"));
        Log.d("ProgrammingDialog", "device=" + getIntent().getStringExtra("device"));
    }

    private void bindCloseBtn(int buttonId) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void startProgramming() throws FileNotFoundException {
        // Throws FileNotFoundException if the content resolver cannot open the uri, which the OK
        // handler turns into a toast.
        InputStream inputStream = getContentResolver().openInputStream(Uri.parse(getIntent().getStringExtra("uri")));
        mProgrammer = new FirmwareProgrammer(getIntent().getStringExtra("device"), inputStream,
                new FirmwareProgrammer.OnStateChangeListener() {
                    @Override
                    public void onChange(String stateTxt) {
                        ProgrammingDialog.this.setStatusText(stateTxt);
                    }

                    @Override
                    public void onError(String errorTxt) {
                        // The page switch and the error text are posted separately, but they run
                        // in order on the same handler.
                        showPage(3);
                        setErrorText(errorTxt);
                    }

                    @Override
                    public void onSuccess() {
                        showPage(2);
                    }

                    @Override
                    public void onResult(double result) {
                        // Below 7 the formatted reading appears on the error page instead of page
                        // 4.
                        if (result < 7) {
                            showPage(3);
                            setErrorText("The measured battery voltage is " + NumberFormat.getNumberInstance().format(result) + "VDC. It must be a minimum of 7VDC. Please replace the battery and try again.");
                        } else {
                            showPage(4);
                        }
                    }

                    @Override
                    public void onVersionResult(VersionDetails result) {

                    }
                });
        // The thread starts in BATTERY_CHECK, so this begins the battery measurement at once.
        mProgrammer.start();
        // Already on the main thread here, so the progress page is set directly rather than
        // posted.
        mViewFlipper.setDisplayedChild(1);
    }

    private void setStatusText(final String txt) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mTxtStatus.setText(txt);
            }
        });
    }

    private void setErrorText(final String txt) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mTxtStatusError.setText(txt);
            }
        });
    }

    private void showPage(final int n) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mViewFlipper.setDisplayedChild(n);
            }
        });
    }

}
