/*
 * Runs a ride-booking screen built as a list of cards. Each card reads and watches the booking
 * state held by the application's booking manager, and `refresh` shows either the confirm or the
 * continue button depending on whether every card's conditions are met. Confirming builds a
 * ClientJob with tags, one client entry and payment instructions. The job is then sent as a
 * shared-ride booking, as a direct offer to a selected vehicle, or as a regular booking.
 * `onCreateView` must run first, because it sets `mApp`, registers this fragment with the booking
 * manager and builds the card adapter that everything else uses. Results come back through the
 * booker callbacks, and the dialogs opened by cards return text through `onActivityResult` with
 * request codes 501 to 503.
 */
package com.cyridor.app.base.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.cyridor.app.R;
import com.cyridor.app.activity.util.TextResUtils;
import com.cyridor.app.base.CyriDorAppBase;
import com.cyridor.app.base.CyriDorAppSettings;
import com.cyridor.app.base.activity.CyriDorBase;
import com.cyridor.app.base.dialog.BookingFlowCompanyDialogFragment;
import com.cyridor.app.base.dialog.BookingFlowDateDialogFragment;
import com.cyridor.app.base.dialog.BookingFlowExtraDialogFragment;
import com.cyridor.app.base.dialog.BookingFlowExtraShareDialogFragment;
import com.cyridor.app.base.dialog.BookingFlowInfoDialogFragment;
import com.cyridor.app.base.dialog.BookingFlowRequirementsDialogFragment;
import com.cyridor.app.base.dialog.CustomConfirmDialog;
import com.cyridor.app.base.dialog.HailWaitForDriverResponseDialog;
import com.cyridor.app.base.fragment.adapter.BookingFlowNewRecyclerAdapter;
import com.cyridor.app.managers.BookerManager;
import com.cyridor.app.managers.BookingManager;
import com.cyridor.app.managers.PaymentMethodManager;
import com.cyridor.app.managers.ProviderManager;
import com.cyridor.app.managers.VehicleInfoMap;
import com.cyridor.app.util.CustomExceptionHandler;
import com.cyridor.app.util.JSONMapper;
import com.cyridor.app.util.ViewAnimators;
import com.cyridor.common.cardpay.ClientCard;
import com.cyridor.common.data.CommonJSONMapper;
import com.cyridor.common.data.job.extra.ClientAccountExtra;
import com.cyridor.common.data.job.extra.ClientPaymentInfo;
import com.cyridor.common.data.job.extra.JobClientInfo;
import com.cyridor.common.data.payment.instruction.BilledPayData;
import com.cyridor.common.data.payment.instruction.ETicketPayData;
import com.cyridor.common.data.payment.instruction.PaymentInstruction;
import com.cyridor.common.data.payment.instruction.VoucherPayData;
import com.cyridor.common.data.payment.voucher.Voucher;
import com.cyridor.datatypes.PaymentHelper;
import com.cyridor.datatypes.ridepoint.CustomLocation;
import com.cyridor.datatypes.ridepoint.RidePoint;
import com.cyridor.devicetracker.datatypes.BaseAccount;
import com.cyridor.devicetracker.datatypes.BaseClient;
import com.cyridor.devicetracker.datatypes.ClientJob;
import com.cyridor.devicetracker.datatypes.PubDriverInfo;
import com.cyridor.devicetracker.datatypes.Result;
import com.cyridor.devicetracker.datatypes.RideShareTicket;
import com.cyridor.devicetracker.datatypes.ShareExtra;
import com.cyridor.geo.RouteUpdater;
import com.cyridor.job.requirement.JobFieldRequirement;
import com.cyridor.job.requirement.Requirement;
import com.cyridor.live.LiveImageSource;
import com.cyridor.passenger.app.map.live.VehicleItem;
import com.cyridor.util.TimeFormatter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import jp.wasabeef.recyclerview.animators.FadeInAnimator;

import org.codehaus.jackson.node.TextNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives booking-state events (which trigger a refresh) and booker responses (booking, join,
 * cancel and route-update results), and supplies the header string resource for the screen.
 */
public class BookingFlowFragmentNew extends Fragment
        implements BookingManager.BookingManagerListener,
        BookerManager.BookerResponseHandler,
        HeaderStringHolder {
    /**
     * Back-stack name given to the sign-in transaction when it is added; on sign-in success the
     * same name is popped inclusively, which removes that transaction and anything stacked above
     * it.
     */
    public final static String BACKSTACK_KEY_SIGN_IN = "SignInFragment";


    private CyriDorBase mActivity;
    private CyriDorAppBase mApp;
    /**
     * Keeps at most one vehicle dialog open. It is set to true before the dialog is built, and
     * both the dismiss and cancel listeners set it back to false.
     */
    private boolean mShowingVehicleSelectionAlert = false;
    private RecyclerView mCardsRecyclerView;
    private Button mConfirmButton;
    private Button mContinueButton;
    /**
     * Created in `onCreateView`; `refresh`, the card classes and the hail callbacks all
     * dereference it, so none of them may run before the view exists.
     */
    private BookingFlowNewRecyclerAdapter mCardRecyclerAdapter;

    public BookingFlowFragmentNew() {
    }

    public static BookingFlowFragmentNew newInstance() {
        return new BookingFlowFragmentNew();
    }

    /**
     * Fills the job route's pickup and destination display text from the booking manager's ride
     * points and turns each multi-line location string into one line; for example "Main St
     * 1\nTown" becomes "Main St 1, Town". An invalid point gives an empty string.
     */
    private void setRouteData(ClientJob job) {
        RidePoint from = mApp.getBookingManager().getRidePointFrom();
        RidePoint to = mApp.getBookingManager().getRidePointTo();

        if (from.isValid()) {
            job.mRoute.mFromText = from.getLocation().stringifyLocal().replace("\n", ", ");
            // For a CustomLocation, the text from `stringifyWithOriginal` overwrites the local
            // string set on the line above, so custom locations always use that form.
            if (from.getLocation() instanceof CustomLocation) {
                job.mRoute.mFromText = ((CustomLocation) from.getLocation()).stringifyWithOriginal(getActivity()).replace("\n", ", ");
            }
        } else {
            job.mRoute.mFromText = "";
        }

        if (to.isValid()) {
            job.mRoute.mToText = to.getLocation().stringifyLocal().replace("\n", ", ");
            if (to.getLocation() instanceof CustomLocation) {
                job.mRoute.mToText = ((CustomLocation) to.getLocation()).stringifyWithOriginal(getActivity()).replace("\n", ", ");
            }
        } else {
            job.mRoute.mToText = "";
        }

        // When either end is invalid, distance and duration are zeroed and the point list of the
        // route currently held by the route updater is emptied.
        if (!to.isValid() || !from.isValid()) {
            job.mRoute.mDistance = 0.0f;
            job.mRoute.mEstDuration = 0;
            mApp.getBookingManager().getRouteUpdater().getRoute().mRoutePoints.clear();
        }

    }

    /**
     * Builds and shows a dialog describing one vehicle from its tags, driver and company data.
     * Select stores the vehicle in the booking manager and Deselect stores null; both then call
     * `refresh`, so the cards and buttons update right away.
     */
    private void showVehicleSelectionAlert(final VehicleItem vehicleItem) {

        // A second call while a dialog is already open does nothing, because the flag is only
        // cleared when that dialog is dismissed or cancelled.
        if (mShowingVehicleSelectionAlert == false) {

            mShowingVehicleSelectionAlert = true;

            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View checkinView = inflater.inflate(R.layout.alert_dialog_vehicle_selection, null);
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setCancelable(true)
                    .setView(checkinView)
                    .create();

            // Select and Deselect end with `dismiss`, while Back and outside touches cancel;
            // resetting the flag in both listeners means every way of closing allows a new dialog.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mShowingVehicleSelectionAlert = false;
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mShowingVehicleSelectionAlert = false;
                }
            });

            JSONObject t = vehicleItem.vehicleInfo.mTags;
            // `optInt` returns 0 for a missing capacity tag. `optString` without a fallback
            // returns an empty string for a missing key, so type and color are "" rather than
            // null.
            int capacity = t.optInt("capacity");
            String vehicleType = t.optString("type");
            String vehicleColor = t.optString("color");


            String driverName = "";

            // Looking up the driver name can throw; the exception is only printed, the name stays
            // empty, and the empty name hides the name row below. The setting chooses between the
            // full and the short name.
            try{
                if (CyriDorAppSettings.driverFullLastName) {
                    driverName = vehicleItem.vehicleInfo.mDriver.getFullDriverName();
                } else {
                    driverName = vehicleItem.vehicleInfo.mDriver.getShortDriverName();
                }
            }catch (Exception e) {

                e.printStackTrace();

            }
            String fleetName = VehicleInfoMap.getCompanyName(vehicleItem.vehicleInfo, null, mApp.getLiveManager().getCompanyInfo(vehicleItem.vehicleInfo.mCompanyId));
            String vehicleId = "#" + vehicleItem.vehicleInfo.mNum;
            String callsign = vehicleItem.vehicleInfo.mCallsign;
            // These lookups pass null as the fallback, so a missing key yields null; the checks
            // below then hide the row for both a missing and an empty value.
            String make = vehicleItem.vehicleInfo.mTags.optString("make", null);
            String plate = vehicleItem.vehicleInfo.mTags.optString("plate", null);
            String reg = vehicleItem.vehicleInfo.mTags.optString("reg_num", null);

            String capacityString = null;

            // For example, a capacity of 4 becomes "4" and shows as the seats text around it; a
            // capacity of 0 or less becomes null, and the capacity row is hidden.
            capacityString = capacity > 0 ? Integer.toString(capacity) : null;

            if (driverName != null && driverName.length() > 0) {
                ((TextView) checkinView.findViewById(R.id.alert_dialog_vehicle_selection_text_view_driver_name)).setText(driverName);
            } else {
                ((TextView) checkinView.findViewById(R.id.alert_dialog_vehicle_selection_text_view_driver_name)).setVisibility(View.GONE);
            }

            if (capacityString != null) {
                ((TextView) checkinView.findViewById(R.id.alert_dialog_vehicle_selection_text_view_capacity)).setText(getString(R.string.Has_seats_for) + " " + capacityString + " " + getString(R.string.people));
            } else {
                ((TextView) checkinView.findViewById(R.id.alert_dialog_vehicle_selection_text_view_capacity)).setVisibility(View.GONE);
            }

            if (vehicleType != null && vehicleColor != null) {
                LiveImageSource.BitmapPack pack = mApp.getLiveManager().getImageSource().getBitmapPack(vehicleType, vehicleColor);
                ((ImageView) checkinView.findViewById(R.id.alert_dialog_vehicle_selection_image_view_vehicle)).setImageBitmap(pack.mFull);
            }

            if (fleetName != null) {
                ((TextView) checkinView.findViewById(R.id.alert_dialog_vehicle_selection_text_view_company)).setText(fleetName);
            } else {
                ((TextView) checkinView.findViewById(R.id.alert_dialog_vehicle_selection_text_view_company)).setVisibility(View.GONE);
            }

            ((TextView) checkinView.findViewById(R.id.alert_dialog_vehicle_selection_text_view_vehicleid)).setText(vehicleId);

            if (make != null && make.length() > 0) {
                ((TextView) checkinView.findViewById(R.id.alert_dialog_vehicle_selection_text_view_make)).setText(make);
            } else {
                ((TextView) checkinView.findViewById(R.id.alert_dialog_vehicle_selection_text_view_make)).setVisibility(View.GONE);
            }
            if (plate != null && plate.length() > 0) {
                ((TextView) checkinView.findViewById(R.id.alert_dialog_vehicle_selection_text_view_plate)).setText(plate);
            } else {
                // For a missing plate, the whole plate container is hidden rather than just the
                // text view, unlike the other rows.
                checkinView.findViewById(R.id.alert_dialog_vehicle_selection_text_view_plate_container).setVisibility(View.GONE);
            }

            if (reg != null && reg.length() > 0) {
                ((TextView) checkinView.findViewById(R.id.alert_dialog_vehicle_selection_text_view_reg_num)).setText(reg);
            } else {
                ((TextView) checkinView.findViewById(R.id.alert_dialog_vehicle_selection_text_view_reg_num)).setVisibility(View.GONE);
            }

            if (callsign != null) {
                ((TextView) checkinView.findViewById(R.id.alert_dialog_vehicle_selection_text_view_callsign)).setText(callsign);
            } else {
                ((TextView) checkinView.findViewById(R.id.alert_dialog_vehicle_selection_text_view_callsign)).setVisibility(View.GONE);
            }


            ((Button) checkinView.findViewById(R.id.alert_dialog_vehicle_selection_button_back)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            ((Button) checkinView.findViewById(R.id.alert_dialog_vehicle_selection_button_select)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    mApp.getBookingManager().setSelectedVehicle(vehicleItem);
                    refresh();
                }
            });

            ((Button) checkinView.findViewById(R.id.alert_dialog_vehicle_selection_button_deselect)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    mApp.getBookingManager().setSelectedVehicle(null);

                    refresh();
                }
            });

            // Vehicles are compared by `mUid`. If the shown vehicle is the one already selected,
            // only Deselect is visible; otherwise only Select is visible.
            if (mApp.getBookingManager().getSelectedVehicle() != null && mApp.getBookingManager().getSelectedVehicle().vehicleInfo.mUid == vehicleItem.vehicleInfo.mUid) {
                ((Button) checkinView.findViewById(R.id.alert_dialog_vehicle_selection_button_select)).setVisibility(View.GONE);
                ((Button) checkinView.findViewById(R.id.alert_dialog_vehicle_selection_button_deselect)).setVisibility(View.VISIBLE);
            } else {
                ((Button) checkinView.findViewById(R.id.alert_dialog_vehicle_selection_button_select)).setVisibility(View.VISIBLE);
                ((Button) checkinView.findViewById(R.id.alert_dialog_vehicle_selection_button_deselect)).setVisibility(View.GONE);
            }

            final ImageView driverImageView = (ImageView) checkinView.findViewById(R.id.alert_dialog_vehicle_selection_image_view_driver);
            final FrameLayout driverCardView = (FrameLayout) checkinView.findViewById(R.id.fragment_map_search_card_view_vehicle_round);

            // The avatar is requested asynchronously, and only when driver pictures are enabled.
            // Only a successful avatar response with a non-empty path starts an image load; every
            // other callback leaves the view untouched.
            if (CyriDorAppSettings.driverPicturesEnabled) {
                mApp.getBookerManager().getDriverAvatar(vehicleItem.vehicleInfo.mUid, new BookerManager.DriverResponseHandler() {
                    @Override
                    public void onGetDriverFail(int error) {

                    }

                    @Override
                    public void onGetDriverSuccess(PubDriverInfo driverInfo) {

                    }

                    @Override
                    public void onGetDriverAvatarSuccess(String url) {

                        if (url != null && url.length() > 0) {
                            // The full image address is the configured avatar base URL followed by
                            // the relative path returned for the driver.
                            String imageUrl = CyriDorAppSettings.driverAvatarBaseURL + url;

                            ImageLoader.getInstance().displayImage(imageUrl, driverImageView, mApp.getInterfaceManager().getDisplayImageOptions(), new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    // Once the bitmap is in place, the driver picture animator
                                    // runs from 0.9 to 1.0 over 500 ms after a 100 ms delay, and
                                    // the round card is made visible when the animation starts.
                                    ValueAnimator circleAnimator = ViewAnimators.getDriverPictureAnimator(driverCardView, 0.9f, 1.0f);
                                    circleAnimator.setInterpolator(new DecelerateInterpolator());
                                    circleAnimator.addListener(new Animator.AnimatorListener() {

                                        @Override
                                        public void onAnimationStart(Animator animor) {
                                            driverCardView.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animor) {

                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animor) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animor) {

                                        }
                                    });

                                    circleAnimator.setDuration(500);
                                    circleAnimator.setStartDelay(100);
                                    circleAnimator.start();
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {

                                }
                            });

                        }

                    }

                    @Override
                    public void onGetDriverAvatarFail(int error) {

                    }
                });
            } else {
                // With pictures disabled, the round driver card is hidden so no empty frame is
                // shown.
                driverCardView.setVisibility(View.GONE);
            }

            // The dialog is shown only after all views are filled and all listeners attached; the
            // avatar may still arrive later and update the open dialog.
            dialog.show();
        }

    }

    /**
     * Assembles the full job from the booking state, then submits it through one of three routes.
     * A JSONException at any step is only printed; nothing is sent and no progress dialog is
     * shown, because each branch shows its dialog around its submit call.
     */
    public void book() {

        try {
            ClientJob job = ClientJob.createDefault();

            // The route comes from the route updater, and `setRouteData` then writes the display
            // text and clears distance data when an end point is invalid.
            job.mRoute = mApp.getBookingManager().getRouteUpdater().getRoute();
            setRouteData(job);

            ProviderManager.ProviderListItem providerListItem = mApp.getBookingManager().getProviderListItem();

            // The company is the chosen provider's dispatch id. Without a provider it is the
            // selected vehicle's company, and with neither it keeps the value from
            // `ClientJob.createDefault`.
            if (providerListItem != null) {
                job.mCompanyId = providerListItem.mProvider.mDispatchId;
            } else {
                if (mApp.getBookingManager().getSelectedVehicle() != null) {
                    job.mCompanyId = mApp.getBookingManager().getSelectedVehicle().vehicleInfo.mCompanyId;
                }
            }

            // Same fixed source value as the one set in `hailSelectedVehicle`.
            job.mAccount.mSource = 18;

            JSONObject _tags = new JSONObject();

            // Passenger, bag and wheelchair counts are copied from the booking manager into the
            // job tags.
            _tags.put("passengers", mApp.getBookingManager().getPassengers());
            _tags.put("bags", mApp.getBookingManager().getBags());
            _tags.put("wc", mApp.getBookingManager().getWheelchairs());

            // The provider index and name are only tagged when a provider is chosen.
            if (providerListItem != null) {
                _tags.put("pidx", providerListItem.mProvider.mIdx);
                _tags.put("pname", providerListItem.mProvider.mName);
            }

            // The clients array always holds exactly one entry: the signed-in profile together
            // with its payment instructions.
            JSONArray clients = new JSONArray();

            JobClientInfo clientInfo = getClientInfo();

            // All three helpers append to the same instruction list in the order voucher,
            // e-ticket, then payment method, so one booking can carry, for example, both a voucher
            // and a card instruction.
            ClientPaymentInfo payInfo = new ClientPaymentInfo();

            addSelectedVouchersToPaymentInfo(payInfo);

            addSelectedETicketsToPaymentInfo(payInfo);

            // The card processor is boxed only when a provider exists; otherwise null is passed
            // on.
            addPaymentMethodsToPaymentInfo(payInfo, job.mCompanyId, providerListItem != null ? Integer.valueOf(providerListItem.mCardPayProcessor) : null);

            clientInfo.pay_info = payInfo;

            clients.put(JSONMapper.toJSON(clientInfo));

            _tags.put("clients", clients);

            String flightNumFrom = mApp.getBookingManager().getFlightNumberFrom();
            String flightNumTo = mApp.getBookingManager().getFlightNumberTo();

            // An empty flight number counts the same as none.
            boolean hasFlightFrom = flightNumFrom != null && flightNumFrom.length() > 0;
            boolean hasFlightTo = flightNumTo != null && flightNumTo.length() > 0;

            // The nodes object is added only when at least one flight number exists. For example,
            // only a pickup flight "X1" gives nodes {"from":{"flight":"X1"}}.
            if (hasFlightFrom || hasFlightTo) {

                JSONObject jsonNodes = new JSONObject();

                if (hasFlightFrom) {
                    JSONObject jsonFlightFrom = new JSONObject();
                    jsonFlightFrom.put("flight", flightNumFrom);
                    jsonNodes.put("from", jsonFlightFrom);
                }

                if (hasFlightTo) {
                    JSONObject jsonFlightTo = new JSONObject();
                    jsonFlightTo.put("flight", flightNumTo);
                    jsonNodes.put("to", jsonFlightTo);
                }

                _tags.put("nodes", jsonNodes);
            }
            job.getExtra().setJsonTags(_tags);

            String pickup = mApp.getBookingManager().getPickupInfo();
            String info = mApp.getBookingManager().getInfo();

            StringBuilder jobExtraInfo = new StringBuilder();

            // Pickup info "Gate 2" with info "Blue bag" gives the pick-up label, "Gate 2", a
            // newline, the other-info label, then "Blue bag". Info alone is appended without a
            // label, and with neither text `mInfo` is left untouched.
            if (pickup != null && pickup.length() > 0) {
                jobExtraInfo.append(mApp.getString(R.string.Pick_up_info) + ": ");
                jobExtraInfo.append(pickup + "\n");

                if (info != null && info.length() > 0) {
                    jobExtraInfo.append(mApp.getString(R.string.Other_info) + ": ");
                }
            }

            if (info != null && info.length() > 0) {
                jobExtraInfo.append(info);
            }

            if (jobExtraInfo.length() > 0) {
                job.getExtra().mInfo = jobExtraInfo.toString();
            }

            // The vehicle type is only set when one is chosen and its type value is not 0.
            if (mApp.getBookingManager().getVehicleType() != null && mApp.getBookingManager().getVehicleType().type != 0) {
                job.getExtra().mVehicleType = mApp.getBookingManager().getVehicleType().type;
            }

            {
                // Cost code, project and reference are written with the Jackson mapper, parsed
                // back into an org.json object and stored under "acc_extra". An IOException is
                // only logged and the booking continues without them.
                ClientAccountExtra jobExtras = new ClientAccountExtra();

                jobExtras.cost_code = mApp.getBookingManager().getCostCode();
                jobExtras.project = mApp.getBookingManager().getProject();
                jobExtras.reference = mApp.getBookingManager().getReference();

                try {
                    JSONObject jobExtrasJSON = new JSONObject(CommonJSONMapper.get().writeValueAsString(jobExtras));
                    job.getExtra().getJsonTags().put("acc_extra", jobExtrasJSON);
                } catch (IOException e) {
                    Log.w(BookingFlowFragmentNew.class.getName(), "Failed to set account extras for job with ID " + job.mId);
                }


                // BILL sets `mPayWhen` to 10 and every other method sets it to 0; with no method
                // chosen the default from `createDefault` remains.
                if (mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getPaymentMethod() != null) {
                    if (mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getPaymentMethod() == PaymentMethodManager.PaymentMethod.BILL) {
                        job.getExtra().mPayWhen = 10;
                    } else {
                        job.getExtra().mPayWhen = 0;
                    }
                }

                if (mApp.getBookingManager().getSharedRideExtras() != null) {
                    boolean shared = mApp.getBookingManager().getSharedRideExtras().mIsSharedRide;
                }
            }
            // The job is serialised only after all tags and extras are set. "notify", "when_text"
            // and the account JSON are then added to that JSON, not to the job object.
            JSONObject json = job.toJSON();

            json.put("notify", mApp.getGcmManager().getNotifyJSON());
            json.put("when_text", mApp.getBookingManager().getWhenText());

            if (mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getAccount() != null) {
                json.put("accextra", mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getAccount().toJSON());
            }

            JSONObject cardPaymentJson = null;
            if (providerListItem != null) {
                cardPaymentJson = getCardPaymentJson(providerListItem.mProvider.mDispatchId, providerListItem.mCardPayProcessor);
            }

            // Branch precedence: a shared ride wins over a selected vehicle, which wins over a
            // plain booking.
            if (mApp.getBookingManager().getSharedRideExtras() != null && mApp.getBookingManager().getSharedRideExtras().mIsSharedRide) {
                // Booking a shared ride

                ShareExtra shareExtra = new ShareExtra();

                shareExtra.mIsShared = true;
                shareExtra.mOnlyWomen = mApp.getBookingManager().getSharedRideExtras().mOnlyWomen;
                shareExtra.mVeriyCompanions = mApp.getBookingManager().getSharedRideExtras().mVeriyCompanions;
                shareExtra.mMaxCompanions = mApp.getBookingManager().getSharedRideExtras().mMaxCompanions;
                shareExtra.mEarliestPickup = mApp.getBookingManager().getSharedRideExtras().mEarliestPickup;
                shareExtra.mLatestArrival = mApp.getBookingManager().getSharedRideExtras().mLatestArrival;
                // Each text field is the TimeFormatter date string and time string of the same
                // timestamp, joined by a single space.
                shareExtra.mEarliestPickupText = TimeFormatter.jobWhenStringDate(mApp.getBookingManager().getSharedRideExtras().mEarliestPickup)
                        + " " + TimeFormatter.jobWhenStringTime(mApp.getBookingManager().getSharedRideExtras().mEarliestPickup);
                shareExtra.mLatestArrivalText = TimeFormatter.jobWhenStringDate(mApp.getBookingManager().getSharedRideExtras().mLatestArrival)
                        + " " + TimeFormatter.jobWhenStringTime(mApp.getBookingManager().getSharedRideExtras().mLatestArrival);


                JSONObject shareJson = shareExtra.toJSON();

                // The share JSON goes with the booking. The "BOOK_RIDE" progress dialog is shown
                // after the request call and is hidden by `onBookingFail`, `onBookingSuccess` or
                // `onJoinJobSuccess`.
                mApp.getBookerManager().book(json, shareJson, null, mApp.getGcmManager().getNotifyJSON(), this);

                mApp.getInterfaceManager().showProgressDialog("BOOK_RIDE", getResources().getString(R.string.Processing_booking), false, null, getResources().getString(R.string.icon_my_bookings));

            } else if (mApp.getBookingManager().getSelectedVehicle() != null) {
                // Hailing vehicle

                final int companyId = mApp.getBookingManager().getSelectedVehicle().vehicleInfo.mCompanyId;
                final int vehicleId = mApp.getBookingManager().getSelectedVehicle().vehicleInfo.mVehicleId;

                // Here the progress dialog is shown before the request; both offer callbacks hide
                // it.
                mApp.getInterfaceManager().showProgressDialog("BOOK_RIDE", mApp.getString(R.string.Sending_request_to_driver), false, null, getResources().getString(R.string.icon_my_bookings));

                // The offer passes the ClientJob object itself rather than the JSON built above,
                // so the notify, when_text and accextra entries added to that JSON are not part of
                // this request.
                mApp.getBookerManager().offerJob(companyId, vehicleId, 0, job, new BookerManager.OfferResponseHandler() {
                    @Override
                    public int onOfferFailed(int i) {
                        mApp.getInterfaceManager().hideProgressDialog("BOOK_RIDE");
                        logJobBooked(false, true);

                        // Returns 0 when the verification screen was opened and the raw error code
                        // otherwise.
                        return handlePhoneVerificationError(i);
                    }

                    @Override
                    public void onOfferSuccess(int offerId) {
                        mApp.getInterfaceManager().hideProgressDialog("BOOK_RIDE");

                        // Opens a dialog that waits for the driver's answer to this offer,
                        // identified by offer, company and vehicle ids.
                        HailWaitForDriverResponseDialog alertFragment = HailWaitForDriverResponseDialog.newInstance(offerId, companyId, vehicleId, true);

                        alertFragment.setDialogListener(new HailWaitForDriverResponseDialog.DialogListener() {
                            @Override
                            public void onRideAccepted(long jobId) {

                                // Listeners are removed before the booking state is cleared, so
                                // any events `clear()` raises no longer reach this fragment or its
                                // cards. The jobs tracker is then refreshed and the ride tracker
                                // replaces this fragment.
                                mApp.getBookingManager().removeListener(BookingFlowFragmentNew.this);
                                mCardRecyclerAdapter.unsubscribeAll();
                                mApp.getBookingManager().clear();
                                mApp.getBookerManager().getMyJobsTracker().refresh();

                                Fragment frag = RideTrackerFragment.newInstance(jobId, true);

                                ((CyriDorBase) getActivity()).hideTabsLayout(true);
                                ((CyriDorBase) getActivity()).replaceFragment(frag);

                            }
                        });

                        alertFragment.show(getActivity().getSupportFragmentManager(), "dialog");

                        logJobBooked(true, true);
                    }
                });
            } else {
                // Just booking a regular ride
                mApp.getBookerManager().book(json, null, this);
                mApp.getInterfaceManager().showProgressDialog("BOOK_RIDE", getResources().getString(R.string.Processing_booking), false, null, getResources().getString(R.string.icon_my_bookings));
            }
        } catch (JSONException e) {

            e.printStackTrace();

        }

    }

    /**
     * Appends at most one instruction, for the selected payment method, and none when no method is
     * selected. BILL adds an instruction only when an account is also selected.
     */
    private void addPaymentMethodsToPaymentInfo(ClientPaymentInfo paymentInfo, int companyId, Integer processor) throws JSONException {
        {
            PaymentMethodManager.PaymentMethod pm = mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getPaymentMethod();

            if (pm == null) {
                return;
            }

            BaseAccount account = mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getAccount();

            PaymentInstruction i;

            if (account != null && pm == PaymentMethodManager.PaymentMethod.BILL) {
                // Account PaymentInstruction

                BilledPayData payData = new BilledPayData();

                payData.account_id = account.mId;

                // The billed instruction is built by PaymentHelper from the numeric type and the
                // payload with the app's JSON mapper.
                i = PaymentHelper.makeInstruction(10, payData, JSONMapper.getMapper());

                paymentInfo.instructions.add(i);
            }

            if (pm == PaymentMethodManager.PaymentMethod.CASH) {
                // Cash PaymentInstruction

                i = new PaymentInstruction();

                i.type = 0;

                paymentInfo.instructions.add(i);
            }

            if (pm == PaymentMethodManager.PaymentMethod.CARD) {
                // Card PaymentInstruction
                i = new PaymentInstruction();

                i.type = 20;

                // `getCardPaymentJson` reads the same selection again, so for CARD it returns an
                // object. That object's JSON text is stored as a single string node, not as a
                // nested object.
                JSONObject cardPaymentJson = getCardPaymentJson(companyId, processor);

                i.data = new TextNode(cardPaymentJson.toString());

                paymentInfo.instructions.add(i);
            }
        }
    }


    /**
     * Adds one voucher instruction when a voucher is selected and nothing otherwise.
     */
    private void addSelectedVouchersToPaymentInfo(ClientPaymentInfo paymentInfo) {
        {
            Voucher v = mApp.getBookingManager().getSelectedVoucher();

            if (v != null) {
                VoucherPayData voucherPayData = new VoucherPayData();

                voucherPayData.voucher_id = v.id;

                PaymentInstruction i = PaymentHelper.makeInstruction(30, voucherPayData, JSONMapper.getMapper());

                paymentInfo.instructions.add(i);
            }
        }
    }


    /**
     * Only a null code is skipped; any non-null code, including an empty one, adds an e-ticket
     * instruction.
     */
    private void addSelectedETicketsToPaymentInfo(ClientPaymentInfo paymentInfo) {
        {
            String selectedTicketCode = mApp.getBookingManager().getEticketCode();

            if (selectedTicketCode != null) {
                ETicketPayData eTicketPayData = new ETicketPayData();

                eTicketPayData.code = selectedTicketCode;

                PaymentInstruction i = PaymentHelper.makeInstruction(31, eTicketPayData, JSONMapper.getMapper());

                paymentInfo.instructions.add(i);
            }
        }
    }

    /**
     * Returns null unless CARD is the selected method. For CARD, the selection helper's extra must
     * be a ClientCard, and the confirm button only calls `book` once an extra is set.
     */
    @Nullable
    private JSONObject getCardPaymentJson(int companyId, int processor) throws JSONException {
        JSONObject cardPaymentJson = null;

        if (mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getPaymentMethod() == PaymentMethodManager.PaymentMethod.CARD) {

            cardPaymentJson = new JSONObject();

            // Add push notify json for cardpay
            cardPaymentJson.put("notify", mApp.getGcmManager().getNotifyJSON());

            cardPaymentJson.put("type", "card");

            cardPaymentJson.put("card_id", ((ClientCard) mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getExtra()).id);

            cardPaymentJson.put("processor", processor);
        }
        return cardPaymentJson;
    }

    /**
     * Copies id, full name, email and phone from the session profile. This needs an open session,
     * which both the confirm button and `hailSelectedVehicle` check before building a job.
     */
    @NonNull
    private JobClientInfo getClientInfo() {
        JobClientInfo clientInfo = new JobClientInfo();

        BaseClient profile = mApp.getClientSessionManager().getProfile();

        clientInfo.client_id = profile.mId;

        clientInfo.name = profile.getFullName();
        clientInfo.email = profile.mEmail;
        clientInfo.phone = profile.mPhoneNumber;

        return clientInfo;
    }

    /**
     * Sends a reduced job straight to the selected vehicle, with 1 passenger, 0 bags and no
     * flight, info or account extras. It does nothing without an open session or while the booker
     * manager is still submitting, and it requires a selected vehicle.
     */
    public void hailSelectedVehicle() {

        if (mApp.getClientSessionManager().isSessionOpen()) {

            if (mApp.getBookerManager().isSubmitting() == false) {
                // Not waiting for response

                ClientJob job = ClientJob.createDefault();

                job.mAccount.mSource = 18;

                JSONObject _tags = new JSONObject();

                try {
                    _tags.put("passengers", 1);
                    _tags.put("bags", 0);

                    JSONArray clients = new JSONArray();

                    JobClientInfo clientInfo = getClientInfo();

                    ClientPaymentInfo payInfo = new ClientPaymentInfo();

                    addSelectedVouchersToPaymentInfo(payInfo);

                    addSelectedETicketsToPaymentInfo(payInfo);

                    // No provider is involved here, so -1 is passed for both company and
                    // processor; with CARD selected, -1 becomes the card JSON's processor value.
                    addPaymentMethodsToPaymentInfo(payInfo, -1, -1);

                    clientInfo.pay_info = payInfo;

                    clients.put(JSONMapper.toJSON(clientInfo));

                    _tags.put("clients", clients);

                } catch (JSONException e) {
                }

                job.getExtra().setJsonTags(_tags);

                job.mRoute = mApp.getBookingManager().getRouteUpdater().getRoute();

                setRouteData(job);

                final int companyId = mApp.getBookingManager().getSelectedVehicle().vehicleInfo.mCompanyId;
                final int vehicleId = mApp.getBookingManager().getSelectedVehicle().vehicleInfo.mVehicleId;

                mApp.getInterfaceManager().showProgressDialog("BOOK_RIDE", mApp.getString(R.string.Sending_request_to_driver), false, null, getResources().getString(R.string.icon_my_bookings));

                // Unlike the hail path in `book`, a failed offer here is neither logged nor
                // checked for phone verification; the error code is returned unchanged.
                mApp.getBookerManager().offerJob(companyId, vehicleId, 0, job, new BookerManager.OfferResponseHandler() {
                    @Override
                    public int onOfferFailed(int i) {
                        mApp.getInterfaceManager().hideProgressDialog("BOOK_RIDE");
                        return i;
                    }

                    @Override
                    public void onOfferSuccess(int offerId) {
                        mApp.getInterfaceManager().hideProgressDialog("BOOK_RIDE");

                        HailWaitForDriverResponseDialog alertFragment = HailWaitForDriverResponseDialog.newInstance(offerId, companyId, vehicleId, true);

                        // Same acceptance handling as in `book`: detach listeners, clear the
                        // booking state, refresh the jobs and switch to the ride tracker.
                        alertFragment.setDialogListener(new HailWaitForDriverResponseDialog.DialogListener() {
                            @Override
                            public void onRideAccepted(long jobId) {

                                mApp.getBookingManager().removeListener(BookingFlowFragmentNew.this);
                                mCardRecyclerAdapter.unsubscribeAll();
                                mApp.getBookingManager().clear();
                                mApp.getBookerManager().getMyJobsTracker().refresh();

                                Fragment frag = RideTrackerFragment.newInstance(jobId, true);
                                ((CyriDorBase) getActivity()).hideTabsLayout(true);
                                ((CyriDorBase) getActivity()).replaceFragment(frag);
                            }
                        });

                        alertFragment.show(getActivity().getSupportFragmentManager(), "dialog");
                    }
                });
            }
        }
    }

    /**
     * The mask keeps bits 16 to 27 only, so the test holds when every bit of the verification
     * constant lies in that range and is set in `err`. In that case the verification screen is
     * added and 0 is returned to mark the error handled; otherwise the error passes through
     * unchanged.
     */
    public int handlePhoneVerificationError(int err) {
        int res = err;

        // Phone number not verified: open the verification screen
        if ((err & 0xfff0000 & Result._PHONE_VERIFICATION_REQUIRED) == Result._PHONE_VERIFICATION_REQUIRED) {
            mActivity.addFragment(VerificationFragment.newInstance(false));
            res = 0;
        }

        return res;
    }

    /**
     * Sends a custom analytics event "JobBooked" whose Success and Hailed attributes are the
     * strings "true" or "false".
     */
    public void logJobBooked(boolean successful, boolean hailed) {
        Answers.getInstance().logCustom(new CustomEvent("JobBooked").putCustomAttribute("Success", Boolean.toString(successful)).putCustomAttribute("Hailed", Boolean.toString(hailed)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // For example, 501 becomes "501", which starts with "50", while 601 is skipped. Only
            // 501 (pickup info from the route card), 502 (info card) and 503 (flight numbers from
            // the requirements card) are acted on.
            if (Integer.toString(requestCode).startsWith("50")) {
                if (requestCode == 501) {

                    String pickupInfo = data.getStringExtra("info");

                    mApp.getBookingManager().setPickupInfo(pickupInfo);

                } else if (requestCode == 502) {

                    String info = data.getStringExtra("info");

                    mApp.getBookingManager().setInfo(info);

                } else if (requestCode == 503) {
                    String flightFrom = data.getStringExtra("from");
                    String flightTo = data.getStringExtra("to");

                    mApp.getBookingManager().setFlightNumberFrom(flightFrom);
                    mApp.getBookingManager().setFlightNumberTo(flightTo);
                }

            }
        } else {
            // Only non-OK results reach the superclass; OK results with other request codes are
            // dropped here.
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Logs the failure and hides the progress dialog. A phone verification error opens the
     * verification screen and ends here. Any other error is shown as a message, or routed to the
     * account requirements dialog, and the possibly zeroed code is returned to the caller.
     */
    @Override
    public int onBookingFail(int errorCode) {
        logJobBooked(false, false);

        mApp.getInterfaceManager().hideProgressDialog("BOOK_RIDE");

        int error = handlePhoneVerificationError(errorCode);

        if (error != 0) {
            // Only the high bits select the message; for example, 0x00230005 becomes 0x00230000
            // before the lookup.
            int def = error & 0xfff0000;

            int res = TextResUtils.getBookerErrorResId(def);

            // Used only when no message resource matched. If the account has no extra-data
            // requirements, or no account is selected, nothing at all is shown to the user.
            if (res == 0 && (def & Result._REQUIRED_JOBFIELD_INVALID) == Result._REQUIRED_JOBFIELD_INVALID) {

                BaseAccount account = mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getAccount();

                if (account != null && PaymentMethodManager.ExtraDataRequirements.getRequirements(account).hasRequirements()) {
                    PaymentAccountRequirementsDialogFragment dialog = PaymentAccountRequirementsDialogFragment.newInstance(account.mId);
                    dialog.show(getActivity().getSupportFragmentManager(), "PaymentAccountRequirementsDialogFragment");

                    Toast t = Toast.makeText(getActivity(), R.string.booker_error_invalid_field, Toast.LENGTH_SHORT);
                    t.show();

                }

            } else {

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                // A code without a matching resource falls back to the unknown-error text.
                builder.setMessage(res == 0 ? R.string.booker_error_unknown : res)
                        .setCancelable(false)
                        .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                android.app.AlertDialog alert = builder.create();

                alert.show();
            }
        }

        return error;
    }

    /**
     * Every booking-manager event, whatever its type, re-evaluates the buttons and redraws the
     * visible cards.
     */
    @Override
    public void onBookingManagerEvent(BookingManager.BookingManagerEvent event) {
        refresh();
    }

    /**
     * Order matters: hide the progress dialog, clear the booking state, refresh the jobs list,
     * swap in the ride tracker, and only then log the success.
     */
    @Override
    public void onBookingSuccess(long jobId) {
        mApp.getInterfaceManager().hideProgressDialog("BOOK_RIDE");
        mApp.getBookingManager().clear();
        mApp.getBookerManager().getMyJobsTracker().refresh();

        Fragment frag = RideTrackerFragment.newInstance(jobId, true);
        ((CyriDorBase) getActivity()).hideTabsLayout(true);
        ((CyriDorBase) getActivity()).replaceFragment(frag);

        logJobBooked(true, false);
    }

    /**
     * Sets up app and activity references, registers for booking events, and builds the card list
     * and buttons. The cards are constructed after `mApp` is set, because each card's constructor
     * calls `shouldShow`, which reads `mApp`.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mApp = (CyriDorAppBase) getActivity().getApplication();
        mApp.getBookingManager().addListener(this);

        mActivity = (CyriDorBase) getActivity();

        View view = inflater.inflate(R.layout.fragment_booking_flow_new, container, false);

        mCardsRecyclerView = (RecyclerView) view.findViewById(R.id.fragment_booking_flow_recycler_view_cards);
        mConfirmButton = (Button) view.findViewById(R.id.fragment_booking_flow_button_confirm);
        mContinueButton = (Button) view.findViewById(R.id.fragment_booking_flow_button_continue);

        // Add, remove and move animations take 250 ms; the change duration is 0 so
        // `notifyCardChanged` updates appear without a fade.
        mCardsRecyclerView.setItemAnimator(new FadeInAnimator());
        mCardsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mCardsRecyclerView.getItemAnimator().setAddDuration(250);
        mCardsRecyclerView.getItemAnimator().setRemoveDuration(250);
        mCardsRecyclerView.getItemAnimator().setMoveDuration(250);
        mCardsRecyclerView.getItemAnimator().setChangeDuration(0);

        mCardRecyclerAdapter = new BookingFlowNewRecyclerAdapter(getActivity());
        mCardsRecyclerView.setAdapter(mCardRecyclerAdapter);
        // Nine cards are added in this order; the ride-share card class is not among them.
        mCardRecyclerAdapter.addBookingCard(new BookingCardRoute());
        mCardRecyclerAdapter.addBookingCard(new BookingCardSelectedVehicle());
        mCardRecyclerAdapter.addBookingCard(new BookingCardDate());
        mCardRecyclerAdapter.addBookingCard(new BookingCardExtra());
        mCardRecyclerAdapter.addBookingCard(new BookingCardCompany());
        mCardRecyclerAdapter.addBookingCard(new BookingCardRequirements());
        mCardRecyclerAdapter.addBookingCard(new BookingCardEstimatedPrice());
        mCardRecyclerAdapter.addBookingCard(new BookingCardPayment());
        mCardRecyclerAdapter.addBookingCard(new BookingCardInfo());

        // Subscribing after every card is added lets each card receive events. `onDestroy` and an
        // accepted hail call `unsubscribeAll`.
        mCardRecyclerAdapter.subscribeAll();

        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an open session, the payment checks run before booking; without one, a
                // sign-in prompt is shown instead.
                if (mApp.getClientSessionManager().isSessionOpen()) {

                    ProviderManager.ProviderListItem providerListItem = mApp.getBookingManager().getProviderListItem();

                    // Despite its name, this is true only when CARD is the selected method.
                    boolean paymentMethodSelected = mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getPaymentMethod().equals(PaymentMethodManager.PaymentMethod.CARD);

                    // Check if user has any cards registered and no card is selected
                    boolean userNeedsToRegisterCard = paymentMethodSelected && mApp.getPaymentManager().getCardsForCompany(providerListItem.mProvider.mDispatchId, providerListItem.mCardPayProcessor).size() == 0;
                    boolean userNeedsToSelectCard = paymentMethodSelected && mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getExtra() == null;

                    // Registering a card takes priority. With no cards for the provider's company
                    // and processor, the register dialog opens; with cards but none chosen, the
                    // method dialog opens; otherwise the booking is sent.
                    if (userNeedsToRegisterCard) {
                        // User has no cards, show registration dialog
                        PaymentRegisterCardDialogFragment dialog = PaymentRegisterCardDialogFragment.newInstance();
                        dialog.show(getActivity().getSupportFragmentManager(), "PaymentRegisterCardDialogFragment");
                    } else if (userNeedsToSelectCard) {
                        // User has cards, but needs to select payment method
                        PaymentPaymentMethodDialogFragment dialog = PaymentPaymentMethodDialogFragment.newInstance();
                        dialog.show(getActivity().getSupportFragmentManager(), "PaymentPaymentMethodDialogFragment");
                    } else {
                        // All payment details are satisfied
                        book();
                    }

                } else {
                    final CustomConfirmDialog confirmDialog =
                            CustomConfirmDialog.newInstance(
                                    getResources().getString(R.string.Sign_in),
                                    getResources().getString(R.string.please_sign_in),
                                    getResources().getString(R.string.icon_signin)
                            );

                    // Confirming adds the sign-in fragment on top of the container under the
                    // back-stack name; a successful sign-in pops that entry and returns to this
                    // screen.
                    confirmDialog.setCallback(new CustomConfirmDialog.ConfirmListener() {
                        @Override
                        public void OnConfirm() {
                            confirmDialog.dismiss();

                            SigninFragment signin = (SigninFragment) SigninFragment.newInstance(new SigninFragment.SignInSuccessCallback() {
                                @Override
                                public void onSuccess() {
                                    getActivity().getSupportFragmentManager().popBackStack(BACKSTACK_KEY_SIGN_IN, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                }
                            }, false);

                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .add(R.id.container, signin)
                                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                    .addToBackStack(BookingFlowFragmentNew.BACKSTACK_KEY_SIGN_IN)
                                    .commit();
                        }

                        @Override
                        public void OnDestroyed() {

                        }
                    });

                    confirmDialog.show(getActivity().getSupportFragmentManager().beginTransaction(), "dialog");
                }
            }
        });

        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls to whichever position the adapter reports as the next card needing
                // attention.
                mCardsRecyclerView.scrollToPosition(mCardRecyclerAdapter.nextCardToFocus(true));
            }
        });

        // The first refresh sets button visibility before the view is shown.
        refresh();

        return view;
    }

    @Override
    public void onDestroy() {

        // Failures here, such as `mApp` still null when no view was ever created, are saved
        // through CustomExceptionHandler instead of crashing the destroy step.
        try {
            mApp.getBookingManager().removeListener(this);
            mCardRecyclerAdapter.unsubscribeAll();
        } catch (Exception e) {
            CustomExceptionHandler.saveException(e);
        }

        super.onDestroy();
    }

    @Override
    public int getHeader() {
        return R.string.Make_booking;
    }

    /**
     * Cancel and route-update results are not used on this screen.
     */
    @Override
    public void onCancelFail(int errorCode) {
    }

    @Override
    public void onCancelSuccess(long rideId) {
    }

    @Override
    public void onRouteUpdateFail(int errorCode) {
    }

    @Override
    public void onRouteUpdateSuccess(long rideId) {
    }

    /**
     * Hides the progress dialog and shows a waiting-for-verification notice; confirming it
     * dismisses the notice and performs a back press.
     */
    @Override
    public void onJoinJobSuccess(RideShareTicket rideShareTicket, ClientJob job) {
        mApp.getInterfaceManager().hideProgressDialog("BOOK_RIDE");

        final CustomConfirmDialog confirmDialog =
                CustomConfirmDialog.newInstance(
                        getResources().getString(R.string.Waiting_for_verification),
                        getResources().getString(R.string.You_will_be_notified_),
                        getResources().getString(R.string.icon_share_ride)
                );

        confirmDialog.setCallback(new CustomConfirmDialog.ConfirmListener() {
            @Override
            public void OnConfirm() {
                confirmDialog.dismiss();
                getActivity().onBackPressed();
            }

            @Override
            public void OnDestroyed() {

            }
        });

        confirmDialog.show(getActivity().getSupportFragmentManager().beginTransaction(), "dialog");
    }

    /**
     * Exactly one of the two buttons is visible: confirm when every card's conditions are met,
     * continue otherwise.
     */
    public void refresh() {
        boolean conditionsMet = mCardRecyclerAdapter.areAllConditionsMet();

        mContinueButton.setVisibility(conditionsMet ? View.GONE : View.VISIBLE);
        mConfirmButton.setVisibility(conditionsMet ? View.VISIBLE : View.GONE);

        mCardRecyclerAdapter.refreshVisible();
    }

    /**
     * Maps each card kind to its layout and view holder class, so the adapter can create holders
     * from the card type alone.
     */
    public enum BookingCardType {
        ROUTE(R.layout.booking_flow_card_route, BookingFlowNewRecyclerAdapter.ViewHolderRouteCard.class),
        TIME(R.layout.booking_flow_card_time, BookingFlowNewRecyclerAdapter.ViewHolderTimeCard.class),
        EXTRA(R.layout.booking_flow_card_extra, BookingFlowNewRecyclerAdapter.ViewHolderExtraCard.class),
        COMPANY(R.layout.booking_flow_card_company, BookingFlowNewRecyclerAdapter.ViewHolderCompanyCard.class),
        REQUIREMENTS(R.layout.booking_flow_card_requirements, BookingFlowNewRecyclerAdapter.ViewHolderRequirementsCard.class),
        ESTIMATED_PRICE(R.layout.booking_flow_card_estimated_price, BookingFlowNewRecyclerAdapter.ViewHolderEstimatedPriceCard.class),
        RIDESHARE(R.layout.booking_flow_card_rideshare, BookingFlowNewRecyclerAdapter.ViewHolderRideShareCard.class),
        PAYMENT(R.layout.booking_flow_card_payment, BookingFlowNewRecyclerAdapter.ViewHolderPaymentCard.class),
        INFO(R.layout.booking_flow_card_info, BookingFlowNewRecyclerAdapter.ViewHolderInfoCard.class),
        SELECTED_VEHICLE(R.layout.booking_flow_card_selected_vehicle, BookingFlowNewRecyclerAdapter.ViewHolderSelectedVehicle.class);

        private int layoutResourceId;
        private Class<?> viewHolderClass;

        BookingCardType(int layoutResourceId, Class<?> viewHolderClass) {
            this.layoutResourceId = layoutResourceId;
            this.viewHolderClass = viewHolderClass;
        }

        /**
         * Inflates the type's layout into the parent without attaching it, then constructs the
         * holder by reflection.
         */
        public RecyclerView.ViewHolder getViewHolder(BookingFlowNewRecyclerAdapter adapter, ViewGroup parent) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            View view = inflater.inflate(layoutResourceId, parent, false);

            RecyclerView.ViewHolder viewHolder = null;
            try {
                // Needs a public constructor taking (adapter, View), because `getConstructor` only
                // finds public constructors. Any reflection failure is printed and null is
                // returned.
                viewHolder = (RecyclerView.ViewHolder) viewHolderClass.getConstructor(BookingFlowNewRecyclerAdapter.class, View.class).newInstance(adapter, view);
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            return viewHolder;
        }

    }


    /**
     * Base for every card. Being an inner class, it uses the fragment's `mApp` and adapter. Each
     * subclass sets `type` in its constructor and decides its own conditions, clickability and
     * visibility, and it listens to booking events to ask the adapter for a redraw.
     */
    public abstract class BookingCard implements BookingManager.BookingManagerListener {
        /**
         * Computed once in the constructor by calling `shouldShow`, which runs before the subclass
         * constructor sets `type`. Afterwards it changes only through `setShowing`.
         */
        private boolean showing = true;

        protected BookingCardType type;

        private BookingFlowNewRecyclerAdapter.ViewHolderBookingCard viewHolder;

        /**
         * Does nothing until a view holder has been bound to the card.
         */
        public void blink() {
            if (viewHolder != null) {
                viewHolder.blink();
            }
        }

        public BookingCard() {
            showing = shouldShow();
        }

        public abstract boolean areConditionsMet();

        public abstract boolean isClickable();

        public abstract void onCardClick();

        public abstract boolean shouldShow();

        public BookingCardType getCardType() {
            return type;
        }

        public boolean isShowing() {
            return showing;
        }

        public void setShowing(boolean showing) {
            this.showing = showing;
        }

        public void setViewHolder(BookingFlowNewRecyclerAdapter.ViewHolderBookingCard viewHolder) {
            this.viewHolder = viewHolder;
        }

        /**
         * Registers the card with the booking manager; `unsubscribe` must be called to stop the
         * events.
         */
        public void subscribe() {
            mApp.getBookingManager().addListener(this);
        }

        public void unsubscribe() {
            mApp.getBookingManager().removeListener(this);
        }
    }

    /**
     * Also listens to the payment method manager, so a change of the selected method redraws this
     * card as well.
     */
    public class BookingCardPayment extends BookingCard implements PaymentMethodManager.PaymentMethodListener {
        public BookingCardPayment() {
            type = BookingCardType.PAYMENT;
        }

        @Override
        public boolean areConditionsMet() {
            // Met when a method is chosen and options exist. Options exist when no vehicle is
            // selected or a provider is chosen; for example, a selected vehicle with no provider
            // never meets this condition.
            return mApp.getPaymentMethodManager().getPaymentMethodSelectionHelper().getPaymentMethod() != null && hasPaymentOptions();
        }

        public boolean hasPaymentOptions() {
            return mApp.getBookingManager().getSelectedVehicle() == null || mApp.getBookingManager().getProviderListItem() != null;
        }

        @Override
        public void onBookingManagerEvent(BookingManager.BookingManagerEvent event) {
            if (event == BookingManager.BookingManagerEvent.PAYMENT_CHANGED ||
                    event == BookingManager.BookingManagerEvent.VEHICLE_CHANGED ||
                    event == BookingManager.BookingManagerEvent.ETICKET_CHANGED ||
                    event == BookingManager.BookingManagerEvent.VOUCHER_CHANGED) {
                mCardRecyclerAdapter.notifyCardChanged(this);
            }
        }

        /**
         * With a provider, opens the payment dialog. With neither a provider nor a vehicle, asks
         * the user to pick a company first. With a vehicle but no provider, the click does
         * nothing.
         */
        @Override
        public void onCardClick() {
            if (mApp.getBookingManager().getProviderListItem() != null) {

                UpdatedBookingFlowPaymentDialogFragment dialog = UpdatedBookingFlowPaymentDialogFragment.newInstance();
                dialog.show(getActivity().getSupportFragmentManager(), "dialog");

            } else if (mApp.getBookingManager().getSelectedVehicle() == null) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.Must_select_company))
                        .setCancelable(false)
                        .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();

                alert.show();
            }
        }

        @Override
        public boolean shouldShow() {
            return true;
        }

        @Override
        public boolean isClickable() {
            return true;
        }

        /**
         * Only updates and clears of the selected method redraw the card; other update kinds are
         * ignored.
         */
        @Override
        public void onPaymentMethodUpdate(PaymentMethodManager.PaymentMethodUpdate update) {
            switch (update) {
                case UPDATED_SELECTED_PAYMENT_METHOD:
                case CLEARED_SELECTED_PAYMENT_METHOD:
                    mCardRecyclerAdapter.notifyCardChanged(this);
                    break;
            }
        }

        /**
         * Subscribes to both managers; `unsubscribe` removes it from both, using `removeListeners`
         * for the payment manager.
         */
        @Override
        public void subscribe() {
            super.subscribe();

            mApp.getPaymentMethodManager().addListener(this);
        }

        @Override
        public void unsubscribe() {
            super.unsubscribe();

            mApp.getPaymentMethodManager().removeListeners(this);
        }
    }

    /**
     * Always met and shown only when no vehicle is selected. A click opens the info dialog with
     * request code 502, and the text comes back through `onActivityResult`.
     */
    public class BookingCardInfo extends BookingCard {
        public BookingCardInfo() {
            type = BookingCardType.INFO;
        }

        @Override
        public boolean areConditionsMet() {
            return true;
        }

        @Override
        public boolean isClickable() {
            return true;
        }

        @Override
        public void onBookingManagerEvent(BookingManager.BookingManagerEvent event) {
            if (event == BookingManager.BookingManagerEvent.INFO_CHANGED || event == BookingManager.BookingManagerEvent.VEHICLE_CHANGED) {
                mCardRecyclerAdapter.notifyCardChanged(this);
            }
        }

        @Override
        public void onCardClick() {
            BookingFlowInfoDialogFragment dialog = BookingFlowInfoDialogFragment.newInstance(mApp.getBookingManager().getInfo());

            dialog.setTargetFragment(BookingFlowFragmentNew.this, 502);
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public boolean shouldShow() {
            return mApp.getBookingManager().getSelectedVehicle() == null;
        }
    }

    public class BookingCardCompany extends BookingCard {
        public BookingCardCompany() {
            type = BookingCardType.COMPANY;
        }

        /**
         * Met only when the booking's provider id resolves to a provider list item.
         */
        @Override
        public boolean areConditionsMet() {
            return mApp.getProviderManager().getProviderItemById(mApp.getBookingManager().getProviderId()) != null;
        }

        @Override
        public boolean isClickable() {
            return true;
        }

        @Override
        public void onBookingManagerEvent(BookingManager.BookingManagerEvent event) {
            if (event == BookingManager.BookingManagerEvent.COMPANY_CHANGED || event == BookingManager.BookingManagerEvent.VEHICLE_CHANGED) {
                mCardRecyclerAdapter.notifyCardChanged(this);
            }
        }

        @Override
        public void onCardClick() {
            BookingFlowCompanyDialogFragment dialog = BookingFlowCompanyDialogFragment.newInstance();
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public boolean shouldShow() {
            return mApp.getBookingManager().getSelectedVehicle() == null;
        }
    }

    /**
     * Shown and clickable only while a vehicle is selected; a click reopens the vehicle dialog for
     * that vehicle.
     */
    public class BookingCardSelectedVehicle extends BookingCard {
        public BookingCardSelectedVehicle() {
            type = BookingCardType.SELECTED_VEHICLE;
        }

        @Override
        public boolean areConditionsMet() {
            return true;
        }

        @Override
        public boolean shouldShow() {
            return mApp.getBookingManager().getSelectedVehicle() != null;
        }

        @Override
        public boolean isClickable() {
            return mApp.getBookingManager().getSelectedVehicle() != null;
        }

        @Override
        public void onBookingManagerEvent(BookingManager.BookingManagerEvent event) {
            if (event == BookingManager.BookingManagerEvent.VEHICLE_CHANGED || event == BookingManager.BookingManagerEvent.VEHICLE_CHANGED) {
                mCardRecyclerAdapter.notifyCardChanged(this);
            }
        }

        @Override
        public void onCardClick() {
            if (mApp.getBookingManager().getSelectedVehicle() != null) {
                showVehicleSelectionAlert(mApp.getBookingManager().getSelectedVehicle());
            }
        }
    }

    public class BookingCardExtra extends BookingCard {
        public BookingCardExtra() {
            type = BookingCardType.EXTRA;
        }

        /**
         * For example, a selected type that the provider offers but that cannot take the requested
         * passengers and bags fails the second check and keeps the card unmet. With no type
         * selected, both flags stay false.
         */
        @Override
        public boolean areConditionsMet() {
            // A vehicle type must be selected, available and able to take the passengers and bags
            boolean vehicleTypeAvailabe = false;
            boolean vehicleTypeTakesEnough = false;

            {
                ProviderManager.ProviderCapacities.ProviderCapSummary selectedVehicleType = mApp.getBookingManager().getVehicleType();

                boolean hasSelectedVehicleType = false;

                if (selectedVehicleType != null) {
                    hasSelectedVehicleType = true;
                }

                if (hasSelectedVehicleType) {
                    vehicleTypeAvailabe = mApp.getProviderManager().getProviderCapacities().hasVehicleType(mApp.getBookingManager().getVehicleType());
                    vehicleTypeTakesEnough = mApp.getProviderManager().getProviderCapacities().hasValidVehicleType(mApp.getBookingManager().getVehicleType().type, mApp.getBookingManager().getPassengers(), mApp.getBookingManager().getBags());
                }
            }

            return vehicleTypeAvailabe && vehicleTypeTakesEnough;
        }

        @Override
        public boolean isClickable() {
            return true;
        }

        @Override
        public void onBookingManagerEvent(BookingManager.BookingManagerEvent event) {
            if (event == BookingManager.BookingManagerEvent.EXTRA_CHANGED ||
                    event == BookingManager.BookingManagerEvent.VEHICLE_CHANGED) {
                mCardRecyclerAdapter.notifyCardChanged(this);
            }
        }

        @Override
        public void onCardClick() {
            BookingFlowExtraDialogFragment dialog = BookingFlowExtraDialogFragment.newInstance();
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public boolean shouldShow() {
            return mApp.getBookingManager().getSelectedVehicle() == null;
        }
    }

    /**
     * Never clickable into anything, since its click handler is empty. It is shown only without a
     * selected vehicle and is met once provider data and capacities have loaded and any
     * destination route is no longer updating.
     */
    public class BookingCardEstimatedPrice extends BookingCard {
        public BookingCardEstimatedPrice() {
            type = BookingCardType.ESTIMATED_PRICE;
        }

        @Override
        public boolean areConditionsMet() {
            // Status and route state 1 mean still loading / routing
            return mApp.getProviderManager().getProviderList().getStatus() != ProviderManager.ProviderList.STATUS_LOADING &&
                    mApp.getProviderManager().getProviderCapacities().isLoading() == false &&
                    (mApp.getBookingManager().getRidePointTo().getLocation() == null || mApp.getBookingManager().getRouteUpdater().getRouteState() != RouteUpdater.STATE_UPDATING);
        }

        @Override
        public boolean isClickable() {
            return true;
        }

        @Override
        public void onBookingManagerEvent(BookingManager.BookingManagerEvent event) {
            if (event == BookingManager.BookingManagerEvent.COMPANY_CHANGED ||
                    event == BookingManager.BookingManagerEvent.VEHICLE_CHANGED ||
                    event == BookingManager.BookingManagerEvent.VOUCHER_CHANGED) {
                mCardRecyclerAdapter.notifyCardChanged(this);
            }
        }

        @Override
        public void onCardClick() {
        }

        @Override
        public boolean shouldShow() {
            return mApp.getBookingManager().getSelectedVehicle() == null;
        }
    }

    public class BookingCardDate extends BookingCard {
        public BookingCardDate() {
            type = BookingCardType.TIME;
        }

        @Override
        public boolean areConditionsMet() {
            // With ASAP disabled the user must pick a later time; otherwise the card is always
            // met.
            return !CyriDorAppSettings.isAsapDisabled || mApp.getBookingManager().isLater();
        }

        @Override
        public boolean isClickable() {
            // The time cannot be changed while a vehicle is selected, although the card stays
            // visible.
            return mApp.getBookingManager().getSelectedVehicle() == null;
        }

        @Override
        public void onBookingManagerEvent(BookingManager.BookingManagerEvent event) {
            if (event == BookingManager.BookingManagerEvent.TIME_CHANGED || event == BookingManager.BookingManagerEvent.VEHICLE_CHANGED) {
                mCardRecyclerAdapter.notifyCardChanged(this);
            }
        }

        @Override
        public void onCardClick() {
            BookingFlowDateDialogFragment dialog = BookingFlowDateDialogFragment.newInstance();
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public boolean shouldShow() {
            return true;
        }
    }

    public class BookingCardRoute extends BookingCard {
        public BookingCardRoute() {
            type = BookingCardType.ROUTE;
        }

        @Override
        public boolean areConditionsMet() {
            // A pickup is always required. A destination is required only when the setting demands
            // one; for example, with that setting off, a valid pickup alone meets the card.
            boolean hasFrom = (mApp.getBookingManager().getRidePointFrom() != null && mApp.getBookingManager().getRidePointFrom().isValid());
            boolean hasTo = !CyriDorAppSettings.doesRequireDestination || ((mApp.getBookingManager().getRidePointTo() != null && mApp.getBookingManager().getRidePointTo().isValid()));

            return hasFrom && hasTo;
        }

        @Override
        public boolean isClickable() {
            // The card itself is not clickable; its pickup, destination and pickup-info actions
            // are separate public methods.
            return false;
        }

        @Override
        public void onBookingManagerEvent(BookingManager.BookingManagerEvent event) {
            if (
                    ((event == BookingManager.BookingManagerEvent.ROUTE_FROM_CHANGED) ||
                            (event == BookingManager.BookingManagerEvent.ROUTE_TO_CHANGED) ||
                            (event == BookingManager.BookingManagerEvent.FROM_INFO_CHANGED)) ||
                            event == BookingManager.BookingManagerEvent.COMPANY_CHANGED ||
                            event == BookingManager.BookingManagerEvent.VEHICLE_CHANGED ||
                            event == BookingManager.BookingManagerEvent.VOUCHER_CHANGED) {
                mCardRecyclerAdapter.notifyCardChanged(this);
            }
        }

        @Override
        public void onCardClick() {
        }

        public void onDropoffClick() {
            // Opens map search for the destination; when search finishes, a back press removes it
            // again.
            MapSearchFragment mapSearchFragment = MapSearchFragment.newInstance(MapSearchFragment.MapLocationType.DESTINATION, new MapSearchFragment.MapSearchFragmentResultCallback() {
                @Override
                public void onFinished() {
                    getActivity().onBackPressed();
                }
            });

            mActivity.addFragment(mapSearchFragment);
        }

        public void onPickupClick() {
            MapSearchFragment mapSearchFragment = MapSearchFragment.newInstance(MapSearchFragment.MapLocationType.PICKUP, new MapSearchFragment.MapSearchFragmentResultCallback() {
                @Override
                public void onFinished() {
                    getActivity().onBackPressed();
                }
            });

            mActivity.addFragment(mapSearchFragment);
        }

        public void onPickupInfoClick() {
            // Edits pickup info with request code 501; the result is stored in `onActivityResult`.
            BookingFlowInfoDialogFragment dialog = BookingFlowInfoDialogFragment.newInstance(mApp.getBookingManager().getPickupInfo());

            dialog.setTargetFragment(BookingFlowFragmentNew.this, 501);
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public boolean shouldShow() {
            return true;
        }
    }

    public class BookingCardRequirements extends BookingCard {
        public BookingCardRequirements() {
            type = BookingCardType.REQUIREMENTS;
        }

        @Override
        public boolean areConditionsMet() {
            // The result starts true and is ANDed with each requirement's outcome.
            // `requirementMet` is not reset per requirement, so a non-flight entry repeats the
            // last flight result. A flight number counts as present when it is non-null, even if
            // empty.
            boolean conditionsMet = true;
            ProviderManager.ProviderListItem provider = mApp.getProviderManager().getProviderItemById(mApp.getBookingManager().getProviderId());

            if (provider != null) {
                List<Requirement> reqs = provider.mReqs;

                if (reqs != null && reqs.size() > 0) {
                    boolean requirementMet = true;

                    for (Requirement r : provider.mReqs) {
                        if (r instanceof JobFieldRequirement) {
                            JobFieldRequirement jobFieldReq = (JobFieldRequirement) r;

                            if (jobFieldReq.mField.equals("flight")) {
                                if (jobFieldReq.mNode.equals("from")) {
                                    requirementMet = jobFieldReq.mOptional || mApp.getBookingManager().getFlightNumberFrom() != null;
                                } else if (jobFieldReq.mNode.equals("to")) {
                                    requirementMet = jobFieldReq.mOptional || mApp.getBookingManager().getFlightNumberTo() != null;
                                }
                            }
                        }

                        conditionsMet &= requirementMet;
                    }
                }
            }

            return conditionsMet;
        }

        @Override
        public boolean isClickable() {
            return true;
        }

        @Override
        public void onBookingManagerEvent(BookingManager.BookingManagerEvent event) {
            if (event == BookingManager.BookingManagerEvent.COMPANY_CHANGED ||
                    event == BookingManager.BookingManagerEvent.VEHICLE_CHANGED ||
                    event == BookingManager.BookingManagerEvent.REQUIREMENTS_CHANGED) {
                mCardRecyclerAdapter.notifyCardChanged(this);
            }
        }

        @Override
        public void onCardClick() {
            BookingFlowRequirementsDialogFragment dialog = BookingFlowRequirementsDialogFragment.newInstance(
                    requiresFlightFrom(), mApp.getBookingManager().getFlightNumberFrom(),
                    requiresFlightTo(), mApp.getBookingManager().getFlightNumberTo());

            dialog.setTargetFragment(BookingFlowFragmentNew.this, 503);
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        /**
         * True when any flight requirement names the pickup node, whether optional or not; this
         * tells the requirements dialog which field to offer.
         */
        public boolean requiresFlightFrom() {
            boolean requiresFrom = false;
            ProviderManager.ProviderListItem provider = mApp.getProviderManager().getProviderItemById(mApp.getBookingManager().getProviderId());

            if (provider != null) {
                List<Requirement> reqs = provider.mReqs;

                if (reqs != null && reqs.size() > 0) {
                    for (Requirement r : provider.mReqs) {
                        if (r instanceof JobFieldRequirement) {
                            JobFieldRequirement jobFieldReq = (JobFieldRequirement) r;

                            if (jobFieldReq.mField.equals("flight")) {
                                if (jobFieldReq.mNode.equals("from")) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            return requiresFrom;
        }

        /**
         * Same search as `requiresFlightFrom`, but for the destination node.
         */
        public boolean requiresFlightTo() {
            boolean requiresTo = false;
            ProviderManager.ProviderListItem provider = mApp.getProviderManager().getProviderItemById(mApp.getBookingManager().getProviderId());

            if (provider != null) {
                List<Requirement> reqs = provider.mReqs;

                if (reqs != null && reqs.size() > 0) {
                    for (Requirement r : provider.mReqs) {
                        if (r instanceof JobFieldRequirement) {
                            JobFieldRequirement jobFieldReq = (JobFieldRequirement) r;

                            if (jobFieldReq.mField.equals("flight")) {
                                if (jobFieldReq.mNode.equals("to")) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            return requiresTo;
        }

        /**
         * Visible only when the current provider has at least one flight requirement on the pickup
         * or destination node.
         */
        @Override
        public boolean shouldShow() {
            ProviderManager.ProviderListItem provider = mApp.getProviderManager().getProviderItemById(mApp.getBookingManager().getProviderId());

            if (provider != null) {
                List<Requirement> reqs = provider.mReqs;

                if (reqs != null && reqs.size() > 0) {
                    for (Requirement r : provider.mReqs) {

                        if (r instanceof JobFieldRequirement) {
                            JobFieldRequirement jobFieldReq = (JobFieldRequirement) r;

                            if (jobFieldReq.mField != null && jobFieldReq.mField.equals("flight")) {

                                if (jobFieldReq.mNode != null && (jobFieldReq.mNode.equals("from")) || (jobFieldReq.mNode != null && jobFieldReq.mNode.equals("to"))) {
                                    // Found a flight based node requirement, do show
                                    return true;
                                }
                            }
                        }
                    }
                }
            }

            return false;
        }
    }

    /**
     * Always met. It redraws on share or vehicle changes, is shown only without a selected
     * vehicle, and a click opens the share-extras dialog.
     */
    public class BookingCardRideShare extends BookingCard {
        public BookingCardRideShare() {
            type = BookingCardType.RIDESHARE;
        }

        @Override
        public boolean areConditionsMet() {
            return true;
        }

        @Override
        public boolean isClickable() {
            return true;
        }

        @Override
        public void onBookingManagerEvent(BookingManager.BookingManagerEvent event) {
            if (event == BookingManager.BookingManagerEvent.SHARE_CHANGED || event == BookingManager.BookingManagerEvent.VEHICLE_CHANGED) {
                mCardRecyclerAdapter.notifyCardChanged(this);
            }
        }

        @Override
        public void onCardClick() {
            BookingFlowExtraShareDialogFragment dialog = BookingFlowExtraShareDialogFragment.newInstance();
            dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        }

        @Override
        public boolean shouldShow() {
            return mApp.getBookingManager().getSelectedVehicle() == null;
        }

    }

}
