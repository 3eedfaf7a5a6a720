/*
 * Runs a report for a video or a lipp as a chain of dialogs, then sends it to the server. report
 * picks the reason text and opens the details dialog or, for sexual content, goes straight to the
 * email dialog. Valid details lead to the email dialog, and a valid email leads to sendReport.
 * Reason, details and email live in static fields shared by every step, so only one report can be
 * in progress, and each call to report clears them. Invalid input shows an error dialog whose OK
 * button reopens the same step.
 */
package com.ixvetro.lipp.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.BaseActivity;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.CloudLippLippServiceResponse;

public class ReportUtils {

    /**
     * Inclusive bounds on the number of space-separated tokens accepted in the details text.
     */
    private static final int REPORT_WORDS_MIN = 7;
    private static final int REPORT_WORDS_MAX = 100;
    /**
     * Reason codes accepted by report; any other value shows no dialog and sends nothing.
     */
    public static final int REASON_INTELLECTUAL_PROPERTY = 1;
    public static final int REASON_SEXUAL_CONTENT = 2;
    public static final int REASON_VIOLENCE_BULLYING = 3;
    public static final int REASON_OTHER = 4;
    /**
     * Content type codes that choose which server call sendReport makes.
     */
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_LIPP = 2;

    /**
     * Filled in step by step by the dialogs and read by sendReport; reset to empty strings at the
     * start of every report.
     */
    private static String reportReason;
    private static String reportDetails;
    private static String reportEmail;

    public static void report(final Context context, final String id, final int type, int reason) {
        reportReason = "";
        reportDetails = "";
        reportEmail = "";
        // Sexual content skips the details step, so that report is sent with empty details; the
        // other three reasons ask for details first.
        switch (reason) {
            case REASON_INTELLECTUAL_PROPERTY:
                reportReason = context.getString(R.string.report_reason_intellectual_property);
                openReportDetails(context, id, type);
                break;
            case REASON_SEXUAL_CONTENT:
                reportReason = context.getString(R.string.report_reason_sexual_content);
                openReportEmail(context, id, type);
                break;
            case REASON_VIOLENCE_BULLYING:
                reportReason = context.getString(R.string.report_reason_violence_bullying);
                openReportDetails(context, id, type);
                break;
            case REASON_OTHER:
                reportReason = context.getString(R.string.report_reason_other);
                openReportDetails(context, id, type);
                break;
        }
    }

    /**
     * Shows the details prompt. On OK the word count is checked: out of range shows an error and
     * then reopens this dialog, otherwise the flow moves on to the email step. Cancel ends the
     * flow without sending anything.
     */
    private static void openReportDetails(final Context context, final String id, final int type) {
        final EditText editTextDetails = new EditText(context);
        // Prefilled from reportDetails, so text typed before a too-short or too-long error is
        // still there when the dialog reopens.
        editTextDetails.setText(reportDetails);
        new AlertDialog.Builder(context, R.style.Theme_Lipp_Dialog)
                .setTitle(R.string.report_title)
                .setMessage(R.string.report_details_message)
                .setView(editTextDetails)
                .setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Saved before validation, so the reopened dialog shows what was typed.
                        reportDetails = editTextDetails.getText().toString();
                        // Splitting on single spaces counts tokens, not words. Empty text gives 1,
                        // and "copied my song  here" with a double space gives 5, because the
                        // empty token counts. For example, "this clip copies my whole song" gives
                        // 6, which is below 7, so the too-short message appears.
                        int nbWords = editTextDetails.getText().toString().split(" ").length;
                        if (nbWords < REPORT_WORDS_MIN) {
                            new AlertDialog.Builder(context, R.style.Theme_Lipp_Dialog)
                                    .setMessage(R.string.report_details_short)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            openReportDetails(context, id, type);
                                        }
                                    }).show();
                        } else if (nbWords > REPORT_WORDS_MAX) {
                            new AlertDialog.Builder(context, R.style.Theme_Lipp_Dialog)
                                    .setMessage(R.string.report_details_long)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            openReportDetails(context, id, type);
                                        }
                                    }).show();
                        } else {
                            // A count from 7 to 100 inclusive passes and continues to the email
                            // step.
                            openReportEmail(context, id, type);
                        }
                    }
                }).setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();

        // The alert dialog builder doesn't provide a method to set margins for the edit text view
        // so they have to be set after show()
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) editTextDetails.getLayoutParams();
        // The cast above assumes the dialog placed the EditText in a FrameLayout; each margin is
        // 16 dp converted to pixels.
        layoutParams.topMargin = LippUtils.Device.dip2Px(context, 16f);
        layoutParams.leftMargin = LippUtils.Device.dip2Px(context, 16f);
        layoutParams.rightMargin = LippUtils.Device.dip2Px(context, 16f);
    }

    /**
     * Shows the email prompt. On OK the report is sent if the address passes
     * LippUtils.isValidEmail; otherwise an error appears whose OK reopens this prompt with an
     * empty field, since the field is not prefilled from reportEmail.
     */
    private static void openReportEmail(final Context context, final String id, final int type) {
        final EditText editTextEmail = new EditText(context);
        new AlertDialog.Builder(context, R.style.Theme_Lipp_Dialog)
                .setTitle(R.string.report_title)
                .setMessage(R.string.report_email_message)
                .setView(editTextEmail)
                .setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        reportEmail = editTextEmail.getText().toString();
                        if (!LippUtils.isValidEmail(reportEmail)) {
                            new AlertDialog.Builder(context, R.style.Theme_Lipp_Dialog)
                                    .setMessage(R.string.error_email_invalid)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            openReportEmail(context, id, type);
                                        }
                                    }).show();
                        } else {
                            // Only reached with a valid email, so every report that is sent
                            // carries one.
                            sendReport(context, id, type);
                        }
                    }
                }).setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();

        // The alert dialog builder doesn't provide a method to set margins for the edit text view
        // so they have to be set after show()
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) editTextEmail.getLayoutParams();
        layoutParams.topMargin = LippUtils.Device.dip2Px(context, 16f);
        layoutParams.leftMargin = LippUtils.Device.dip2Px(context, 16f);
        layoutParams.rightMargin = LippUtils.Device.dip2Px(context, 16f);
    }

    /**
     * Sends the collected fields through the server call that matches type and shows the outcome
     * in a snackbar. context must be a BaseActivity, because every result path casts it.
     */
    private static void sendReport(final Context context, final String id, final int type) {
        // When offline, no request is made and the error snackbar is shown at once.
        if (LippUtils.Device.isConnected(context)) {
            // A type other than TYPE_VIDEO or TYPE_LIPP sends nothing and shows no snackbar.
            switch (type) {
                case TYPE_VIDEO:
                    // The video call reports success as a boolean.
                    ServicesManager.getInstance(context).lippService_CloudLippVideoReport(id, reportReason, reportEmail, reportDetails,
                            new LippService.CloudLippVideoReportListener() {
                                @Override
                                public void onCloudLippVideoReportEnd(boolean success) {
                                    ((BaseActivity) context).showSnackBar(success ? R.string.report_success : R.string.report_error);
                                }
                            });
                    break;
                case TYPE_LIPP:
                    // The lipp call signals success by a null exception; the response object is
                    // never read.
                    ServicesManager.getInstance(context).lippService_CloudLippReport(id, reportReason, reportEmail, reportDetails,
                            new LippService.CloudLippListener() {
                                @Override
                                public void onCloudLippEnd(CloudLippLippServiceResponse cloudLippResponse, Exception exception) {
                                    ((BaseActivity) context).showSnackBar(exception == null ? R.string.report_success : R.string.report_error);
                                }
                            });
                    break;
            }
        } else {
            ((BaseActivity) context).showSnackBar(R.string.report_error);
        }
    }

}
