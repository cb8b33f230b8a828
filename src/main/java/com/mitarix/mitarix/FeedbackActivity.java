/*
 * Collects a feedback report (type, topic, message, group name and email) and sends it to the
 * service. The send button validates the required fields, then copies every input into a shared
 * map on the main thread. It then starts SendFeedbackTask, which reads that map in the background.
 * The task's result decides which toast appears and whether the screen closes.
 */
package com.mitarix.mitarix;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.analytics.tracking.android.EasyTracker;
import com.mitarix.mitarix.util.Toaster;
import com.mitarix.smsgruppe.R;

import java.util.HashMap;

import se.mitarix.sms.service.AsyncTaskResult;
import se.mitarix.sms.service.AsyncTaskWithProgress;
import se.mitarix.sms.service.Service;

public class FeedbackActivity extends Activity {

    /**
     * Filled by fillMap just before each send and read by SendFeedbackTask. Entries are
     * overwritten on every send, so a retry sends the current inputs.
     */
    private HashMap<String, Object> values;

    private EditText topic;
    private EditText message;
    private EditText groupName;
    private EditText email;

    private Toaster toast;

    @SuppressWarnings("unused")
    private static final String TAG = "FeedbackActivity";
    private Spinner type;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBA_8888);

        values = new HashMap<String, Object>();

        toast = new Toaster(this);

        setContentView(R.layout.feedback);

        type = (Spinner)findViewById(R.id.spinner1);
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.feedback_type_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        type.setAdapter(adapter);

        topic = (EditText)findViewById(R.id.editText1);
        message = (EditText)findViewById(R.id.editText2);
        groupName = (EditText)findViewById(R.id.editText3);
        email = (EditText)findViewById(R.id.editText4);
        // Prefilled with the email the service holds for the user, but still editable and still
        // validated.
        email.setText(Service.getInstance().getUserEmail());

        final Button send = (Button)findViewById(R.id.actionButton1);
        send.setVisibility(View.VISIBLE);

        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // Nothing is sent unless topic, email and message are all non-blank.
                if (validate()) {
                    fillMap();

                    EasyTracker.getTracker().constructEvent("app", "send_feedback", null, 0L);

                    new SendFeedbackTask(FeedbackActivity.this, R.string.sending_feedback)
                        .execute();
                }
            }
        });
    }

    private void fillMap() {
        // Spinner positions are zero-based but the stored type is one-based: the first entry of
        // feedback_type_array is sent as 1, the third as 3.
        values.put("type", type.getSelectedItemPosition() + 1);
        values.put("topic", topic.getText().toString());
        values.put("message", message.getText().toString());
        values.put("group_name", groupName.getText().toString());
        values.put("email", email.getText().toString());
    }

    private boolean validate() {
        // Each error is cleared, then set again if the trimmed text is empty. All three fields are
        // checked, so every blank one is flagged at once, and a field holding only spaces counts
        // as blank. The method returns true only when no error remains.
        topic.setError(null);
        if (topic.getText().toString().trim().length() == 0) {
            topic.setError(getString(R.string.set_topic));
        }

        email.setError(null);
        if (email.getText().toString().trim().length() == 0) {
            email.setError(getString(R.string.set_email));
        }

        message.setError(null);
        if (message.getText().toString().trim().length() == 0) {
            message.setError(getString(R.string.set_message));
        }

        return topic.getError() == null && email.getError() == null && message.getError() == null;
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    private class SendFeedbackTask extends AsyncTaskWithProgress<Void, Void, AsyncTaskResult<Boolean>> {

        public SendFeedbackTask(final Context context, final int dialogMessageId) {
            super(context, dialogMessageId);
        }

        @Override
        protected AsyncTaskResult<Boolean> doInBackground(final Void... params) {

            AsyncTaskResult<Boolean> result;
            try {
                // Any exception from the service call is captured in the result so onPostExecute
                // can report it on the main thread.
                result = new AsyncTaskResult<Boolean>(Service.getInstance().sendFeedback(values));
            } catch (final Exception e) {
                result = new AsyncTaskResult<Boolean>(e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(final AsyncTaskResult<Boolean> result) {
            super.onPostExecute(result);

            // An exception goes to handleException, and a null result is treated as no connection.
            // True confirms the send and closes the screen. False keeps the screen and its inputs
            // so the user can try again.
            if (result.isError()) {
                // Something failed
                handleException(result);
            } else if (result.getResult() == null) {
                toast.make(R.string.feedback_not_sent);
                toast.noInternet();
            } else if (result.getResult().booleanValue()) {
                toast.make(R.string.feedback_sent);

                EasyTracker.getTracker().constructEvent("app", "send_feedback_success", null, 0L);

                finish();
            } else {
                toast.make(R.string.feedback_not_sent);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
