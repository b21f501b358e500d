/*
 * Asks the user why an order is being cancelled, sends the chosen reason to the server and, on a
 * valid reply, returns to the home screen. Arguments from one of the factories decide which fixed
 * reason list the ReasonAdapter shows. A tap on a row, or the proceed button of the free-text row,
 * goes to performClick, which posts the order id and reason under the CancelPreOrder call behind a
 * wait dialog. The server's message is shown in an alert whose OK either closes only this dialog
 * or starts HomeActivity and finishes the host activity.
 */
package com.galdalin.user.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdalin.user.R;
import com.galdalin.user.activity.DefaultActivity;
import com.galdalin.user.activity.HomeActivity;
import com.galdalin.user.model.DefaultResponse;
import com.galdalin.user.network.DefaultListener;
import com.galdalin.user.network.NetworkManager;
import com.galdalin.user.util.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class CancelOrderConfirmDialog extends DialogFragment implements DialogInterface.OnDismissListener {
    private String mOrderUserGUid;
    private boolean driverFound;
    private boolean driverOTW;
    private double orderCost = 0;
    private String mType = "";

    /**
     * Reason lists are instance fields, so text typed into the Other row changes only this
     * dialog's copy of that Reason. Each code is sent to the server as reasonID, and the same code
     * appears in several lists with the same text.
     */
    private List<Reason> reasonsFound = new ArrayList<>(Arrays.asList(
            new Reason(8, "Driver's location is too far"),
            new Reason(11, "I inserted wrong details"),
            new Reason(9, "Fee is too expensive"),
            new Reason(12, "I'm testing the app")
    ));
    private List<Reason> reasonsNotFound = new ArrayList<>(Arrays.asList(
            new Reason(13, "No driver available"),
            new Reason(11, "I inserted wrong details"),
            new Reason(12, "I'm testing the app")
    ));

    /**
     * Used whenever driverOTW is true, whatever driverFound says; its code 99 entry is the one row
     * that takes typed text instead of a fixed label.
     */
    private List<Reason> reasonsDriverPickedUp = new ArrayList<>(Arrays.asList(
            new Reason(8, "Driver's location is too far"),
            new Reason(11, "I inserted wrong details"),
            new Reason(16, "I waited for too long"),
            new Reason(17, "Driver asked to cancel"),
            new Reason(10, "I don't need to deliver my item"),
            new Reason(99, "Other")
    ));

    /**
     * The shorter overloads leave orderCost and mType out of the arguments, so onCreate reads them
     * back as 0.0 and null.
     */
    public static CancelOrderConfirmDialog newInstance(String orderUserId, boolean driverFound) {
        CancelOrderConfirmDialog d = new CancelOrderConfirmDialog();
        Bundle args = new Bundle();
        args.putString("orderUserId", orderUserId);
        args.putBoolean("driverFound", driverFound);
        args.putBoolean("driverOTW", false);
        d.setArguments(args);

        return d;
    }

    public static CancelOrderConfirmDialog newInstance(String orderUserId, boolean driverFound, boolean driverOTW){
        CancelOrderConfirmDialog d = new CancelOrderConfirmDialog();
        Bundle args = new Bundle();
        args.putString("orderUserId", orderUserId);
        args.putBoolean("driverFound", driverFound);
        args.putBoolean("driverOTW", driverOTW);
        d.setArguments(args);

        return d;
    }

    public static CancelOrderConfirmDialog newInstance(String orderUserId, boolean driverFound, boolean driverOTW, double orderCost, String mType){
        CancelOrderConfirmDialog d = new CancelOrderConfirmDialog();

        Bundle args = new Bundle();
        args.putString("orderUserId", orderUserId);
        args.putBoolean("driverFound", driverFound);
        args.putBoolean("driverOTW", driverOTW);
        args.putDouble("orderCost", orderCost);
        args.putString("mType", mType);
        d.setArguments(args);

        return d;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments every field keeps its initializer: no order id, both flags false, and
        // therefore the not-found list.
        if ( getArguments() != null ) {
            mOrderUserGUid = getArguments().getString("orderUserId");
            driverFound = getArguments().getBoolean("driverFound");
            driverOTW = getArguments().getBoolean("driverOTW");
            orderCost = getArguments().getDouble("orderCost");
            mType = getArguments().getString("mType");
        }
    }

    private ListView mReasonList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.cancel_feedback, container, false);

        Window window = getDialog().getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mReasonList = (ListView) v.findViewById(R.id.cancel_reason);
        // Example: driverFound false and driverOTW true gives the picked-up list, because the
        // check below overrides the first choice.
        List<Reason> reasons = driverFound ? reasonsFound: reasonsNotFound;

        if(driverOTW) reasons = reasonsDriverPickedUp;

        mReasonList.setAdapter(new ReasonAdapter(getContext(), R.layout.feedback_list_item, reasons));

        mReasonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Reason item = (Reason) parent.getItemAtPosition(position);
                performClick(item);
            }
        });

        // Only touches outside are blocked; the back key can still cancel, since the dialog itself
        // stays cancelable.
        getDialog().setCanceledOnTouchOutside(false);

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    private ProgressDialog mWaitDialog = null;

    /**
     * Casts the host to DefaultActivity, so hosting this dialog in any other activity throws here;
     * the new HomeActivity is started before the current activity is finished.
     */
    private void cancelReasonPicked(){
        Intent i = new Intent(((DefaultActivity) getActivity()).getApplicationContext(), HomeActivity.class);
        startActivity(i);
        getActivity().finish();
    }

    /**
     * Called both by a row tap and by the proceed button. An exception while building the JSON or
     * showing the wait dialog is swallowed by the outer catch, and the request is then not sent.
     */
    private void performClick(final Reason reason){
        try {
            JSONObject param = new JSONObject();
            param.put("UserOrderGuID", mOrderUserGUid);
            param.put("reasonID", reason.code);
            param.put("reasonText", reason.text);

            // Indeterminate and not cancelable, so the user waits for onSuccess or onFailure,
            // which both dismiss it.
            mWaitDialog = ProgressDialog.show(getActivity(), null, "Please wait", true, false);
            ((TextView)mWaitDialog.findViewById(android.R.id.message)).setTextColor(getActivity().getResources().getColor(R.color.textSecondary));

            NetworkManager.getApi("CancelPreOrder", param, DefaultResponse.class, new DefaultListener<DefaultResponse>() {

                @Override
                public void onSuccess(Response response, Response raw) {
                    super.onSuccess(response, raw);

                    try {
                        DefaultResponse reply = Converter.toDefaultResponse(response);

                        // The useful reply sits under the CancelPreOrder field; if it is missing,
                        // reading isValid throws and the catch below shows the generic request
                        // error.
                        reply = reply.CancelPreOrder;

                        // Made final so the OK listener can still read it after the wait dialog is
                        // gone.
                        final boolean isValid = reply.isValid();

                        mWaitDialog.dismiss();

                        Dialog d = new AlertDialog.Builder(CancelOrderConfirmDialog.this.getActivity())
                                .setMessage(reply.Message)
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // An invalid reply only closes this dialog, leaving the
                                        // user on the current screen.
                                        if (!isValid) {
                                            CancelOrderConfirmDialog.this.dismiss();
                                            return;
                                        }

                                        cancelReasonPicked();
                                    }
                                })
                                .create();
                        d.show();

                    } catch (Exception e) {
                        // A reply that cannot be read still closes the wait and says so.
                        try {
                            mWaitDialog.dismiss();
                            showAlert(getActivity(), getString(R.string.default_request_error), null);
                        } catch (Exception ignored) { }
                    }
                }

                @Override
                public void onFailure(RetrofitError error) {
                    super.onFailure(error);

                    try {
                        mWaitDialog.dismiss();
                    } catch (Exception ignored) { }

                    // A network failure closes this dialog without any message to the user.
                    CancelOrderConfirmDialog.this.dismiss();
                }
            });

        } catch (Exception ignored) { }
    }

    /**
     * Builds and shows a one-button alert. The optional listener runs on OK with a null view, and
     * null is returned instead of a dialog when any exception is thrown while building or showing
     * it.
     */
    public static Dialog showAlert(Context context, String msg, final View.OnClickListener listener) {
        try {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
            Dialog d = alertBuilder.setMessage(msg)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(listener != null) {
                                listener.onClick(null);
                            }
                        }
                    })
                    .create();
            d.show();
            return d;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Pairs the numeric code sent as reasonID with the text sent as reasonText; the text is
     * mutable so the Other row can replace its label with what the user typed.
     */
    class Reason {
        int code;
        String text;

        public Reason(int code, String text) {
            this.code = code;
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }
    }

    /**
     * Renders each Reason into feedback_list_item, reusing recycled row views, and wires the
     * free-text input and proceed button that only code 99 exposes.
     */
    class ReasonAdapter extends ArrayAdapter<Reason> {
        LayoutInflater mInflater;
        int mResourceId;

        public ReasonAdapter(Context context, int resource, List<Reason> items) {
            super(context, resource, items);

            mInflater = LayoutInflater.from(context);
            mResourceId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view setting below is applied on each call rather than
            // only when inflating.
            if (convertView == null) {
                convertView = mInflater.inflate(mResourceId, parent, false);
            }

            final Reason reason = getItem(position);

            if (reason != null) {
                final TextView tv = (TextView) convertView.findViewById(R.id.feedback_text);
                final EditText other = (EditText) convertView.findViewById(R.id.other_feedback_input);
                final Button btn_proceed = (Button) convertView.findViewById(R.id.btn_proceed);

                btn_proceed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Overwrites the Reason's text with the typed value before sending, so
                        // reasonText carries the user's words rather than the word Other.
                        reason.setText(other.getText().toString());
                        Log.d(CancelOrderConfirmDialog.class.getSimpleName(), reason.getText());
                        performClick(reason);
                    }
                });

                other.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Empty input hides and disables the proceed button; any character shows
                        // and enables it.
                        setButtonVisibility(btn_proceed, !editable.toString().equals(""));
                    }
                });

                // Code 99 swaps the label for an editable field; every other code shows its fixed
                // text and hides both the input and the proceed button.
                if (reason.getCode() == 99) {
                    tv.setVisibility(View.GONE);
                    other.setVisibility(View.VISIBLE);
                    other.setEnabled(true);
                } else {
                    tv.setVisibility(View.VISIBLE);
                    other.setVisibility(View.GONE);
                    other.setEnabled(false);
                    btn_proceed.setVisibility(View.GONE);
                    btn_proceed.setEnabled(false);



                    if (tv != null){
                        tv.setText(reason.getText());
                    }
                }
            }

            return convertView;
        }

        private void setButtonVisibility(Button button, boolean visible){
            button.setVisibility(visible ? View.VISIBLE : View.GONE);
            button.setEnabled(visible);
        }
    }
}
