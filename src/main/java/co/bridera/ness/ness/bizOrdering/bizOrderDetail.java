/*
 * Shows one customer order to a business and records the business's response in the Firebase
 * Realtime Database. onCreate reads the order's fields from intent extras and its items from the
 * application object, then arranges the items by section into parallel lists for the list adapter.
 * onResume runs next and again on each return: it re-applies unavailable items and add-ons,
 * rebuilds subtotal, tax, total and the minute estimate, and sets which controls show for the
 * current status. Confirming, accepting, notifying, canceling and rewards each write several paths
 * in one updateChildren call, then push a message to tokens read from the database. The
 * didTapResponse flag is set while a write or refund is pending, which blocks a second request and
 * makes leaving the page ask first; a refund goes through an HTTP call and, on success, continues
 * into finishCancel.
 */
package co.bridera.ness.ness.bizOrdering;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.FCMNotification;
import co.bridera.ness.ness.HerokuService;
import co.bridera.ness.ness.R;
import co.bridera.ness.ness.Utility;
import co.bridera.ness.ness.bizOrderSetStatus;
import co.bridera.ness.ness.globalOrderItem;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Most state lives in fields set by onCreate and refreshed by onResume; the order's status itself
 * lives on the application object as globalCurrentOrderStatus, and the response handlers change it
 * there.
 */
public class bizOrderDetail extends AppCompatActivity {
    /**
     * Root reference; every write uses paths relative to it, such as
     * orders/<bizUsername>/<orderId>/status.
     */
    private DatabaseReference mDatabase;
    String custName;
    String custPhone;
    String custId;
    String custImg;
    String orderId;
    String orderTime;
    String orderFutureVal;
    LinearLayout deliveryLayout;
    TextView deliveryAddress;
    TextView horizontalInstruction;
    String chargeId;
    String bizName;
    String bizUsername;
    String bizNumber;
    String bizAddress;
    View progressOverlay;
    TextView orderCountTextView;
    Boolean rewardEnabled;
    TextView orderType;
    TextView orderReadyTime;
    LinearLayout adjustTimeLayout;
    TextView adjustTimeButton;
    SeekBar seekBar;
    TextView adjustTime1;
    TextView adjustTime2;
    TextView adjustTime3;
    TextView adjustTime4;
    TextView adjustTime5;
    LinearLayout respondLayout;
    LinearLayout setTimeLayout;
    LinearLayout responseBar;
    Boolean userCanceled;
    Boolean isRefunded;
    /**
     * Milliseconds since the epoch at which the order completed. It is 0.0 when the extra is
     * missing, because getDouble returns that default, and refundAlert then skips both time
     * checks.
     */
    Double completedTimeStamp = 0.0;
    TextView subtotalTextView;
    TextView taxTextView;
    TextView totalTextView;
    Button confirmOrderButton;
    Button acceptOrderButton;
    Double finalCost;
    Double tTotal;
    Double tax;
    /**
     * Subtotal of the available items including their add-ons, rebuilt from zero on each onResume.
     * finishCancel records it as the cost, and tapIssue passes it on.
     */
    Double cumulativeTotal = .0;
    /**
     * The part of cumulativeTotal that comes from items whose tax flag is false; tax is applied
     * only to the difference.
     */
    Double cumulativeTotalUntax = .0;
    /**
     * Final total in whole cents, sent as the refund amount. For example, 21.20 becomes 2120, and
     * Math.round keeps a value such as 21.199999 from dropping to 2119.
     */
    Integer pennyTotal = 0;
    /**
     * Ready-time text, either from the extras or set by tapConfirmOrder in "h:mm a, EEE" form.
     * onResume shows it, and printData prints it when there is no future time.
     */
    String eta;
    /**
     * Minutes quoted to the customer: the quantity-based estimate plus the seek-bar offset.
     * tapConfirmOrder writes it as responseTime.
     */
    Integer estimatedMinutes;
    ListView listView;
    String notifyTime;
    String notifiedAt;
    Button notifyButton;
    Integer rewardPoints = 0;
    /**
     * Position passed in as "index". saveReward hands it to bizOrder.setGivenPointsBool once
     * points are saved.
     */
    Integer selectedIndex;
    Boolean didSelectTrainingOrder;
    Button rewardButton;
    Button printButton;
    Boolean rewardGiven;
    /**
     * True while a database write or refund is in flight. Each tap handler checks it first, so a
     * double tap sends one request, and every completion path sets it back to false.
     */
    Boolean didTapResponse = false;
    /**
     * Empty for pickup orders. It must not be null, because onCreate, tapConfirmOrder and
     * printData call equals on it.
     */
    String deliverToAddress;
    String deliveryCompanyId;
    /**
     * Ids of the items the business marked unavailable. They are left out of quantities and
     * totals, and are copied under the delivery order's unavailable node.
     */
    ArrayList<String> unavailableItems = new ArrayList<>();
    /**
     * The new order's whole record, for the fields the delivery hand-off copies.
     */
    HashMap<String, Object> orderRecord;
    /**
     * Maps an item id to its unavailable add-on entries, each written as "category: name (price)".
     * onResume splits these on the colon and on the opening parenthesis.
     */
    Map<String, ArrayList<String>> unavailableAddOns = new HashMap<>();
    /**
     * Starts a set of parallel lists that share one index per order item, filled by onCreate. The
     * adapter, onResume, tapIssue and printData all read them by the same position.
     */
    ArrayList<String> itemNames = new ArrayList<>();
    ArrayList<String> itemQuantities = new ArrayList<>();
    /**
     * Line totals as text (unit price plus add-ons, times quantity). onResume lowers an entry once
     * when one of its add-ons becomes unavailable.
     */
    ArrayList<String> itemPrices = new ArrayList<>();
    /**
     * Unit price of each item without add-ons, as text that is parsed with Double.parseDouble.
     */
    ArrayList<String> singleItemPrice = new ArrayList<>();
    ArrayList<String> itemAddOns = new ArrayList<>();
    /**
     * Per-unit add-on price sum as text, or "" when the item has none. onResume never changes it,
     * so recomputed totals always start from the original add-on price.
     */
    ArrayList<String> itemAddOnPrices = new ArrayList<>();
    /**
     * Same add-on text as itemAddOns, but each newline is followed by four spaces so add-on lines
     * stay indented on the printed receipt.
     */
    ArrayList<String> itemAddOnsPrint = new ArrayList<>();
    ArrayList<String> itemIds = new ArrayList<>();
    /**
     * Whether each item is taxed; an item with no "tax" field counts as taxed.
     */
    ArrayList<Boolean> itemTax = new ArrayList<>();
    /**
     * Whether the response bar's flashing background is running. onResume checks it so it does not
     * start a second animation, and the response handlers check it to know they must stop the
     * animation.
     */
    Boolean showResponseFlashing = false;
    Handler responseBarHandler;
    AnimationDrawable responseBarAnimation;
    order_detail_listadapter adapter;
    /**
     * Seek bar position whose offset is currently included in estimatedMinutes. Positions 0 to 4
     * add -10, -5, 0, 5 or 10 minutes, so the default 2 adds nothing.
     */
    int selectedTimeAdjustIndex = 2;


    /**
     * Hides the adjust button and shows the five-position time picker. Storing the bar's current
     * progress here means the next onStopTrackingTouch subtracts the offset of the position the
     * bar actually shows.
     */
    public  void showAdjustLayout(View view) {
        adjustTimeButton.setVisibility(View.GONE);
        selectedTimeAdjustIndex = seekBar.getProgress();
        adjustTimeLayout.setVisibility(View.VISIBLE);
    }
    /**
     * Only swaps the picker back for the adjust button; estimatedMinutes was already updated when
     * the user let go of the seek bar.
     */
    public  void saveAdjustTime(View view) {
        adjustTimeLayout.setVisibility(View.GONE);
        adjustTimeButton.setVisibility(View.VISIBLE);
    }
    /**
     * Marks the order canceled in both the business's and the customer's copies and adds a cancel
     * entry to the business's reward history. It then notifies the customer and closes the page
     * once the dialog is acknowledged. It runs after a successful refund, which is why the refund
     * flags are written whenever chargeId is non-empty.
     */
    public void finishCancel() {
        Map<String, Object> rewardHistoryData = new HashMap<>();
        // The history records the subtotal before tax, not pennyTotal.
        rewardHistoryData.put("cost", cumulativeTotal);
        rewardHistoryData.put("timestamp", ServerValue.TIMESTAMP);
        rewardHistoryData.put("status", "cancel");
        if (!chargeId.equals("")) {
            rewardHistoryData.put("refund", true);
        }
        // push().getKey() only makes a new unique key on the client; nothing is written under
        // "order", and the key names the reward history entry.
        String rewardId = mDatabase.child("order").push().getKey();
        Map<String, Object> newFirebaseSupportData = new HashMap<>();
        newFirebaseSupportData.put("orders/" + bizUsername + "/" + orderId + "/status", "cancel");
        newFirebaseSupportData.put("orders/" + bizUsername + "/" + orderId + "/completion", ServerValue.TIMESTAMP);
        newFirebaseSupportData.put("userOrders/" + custId + "/" + orderId + "/status", "cancel");
        newFirebaseSupportData.put("userOrders/" + custId + "/" + orderId + "/completion", ServerValue.TIMESTAMP);
        if (!chargeId.equals("")) {
            newFirebaseSupportData.put("orders/" + bizUsername + "/" + orderId + "/refund", true);
            newFirebaseSupportData.put("userOrders/" + custId + "/" + orderId + "/refund", true);
        }
        newFirebaseSupportData.put("biz/" + bizUsername + "/rewardHistory/" + custId + "/" + rewardId, rewardHistoryData);
        bizOrderDetail context = this;
        // All paths in one updateChildren call are applied together, so the business and customer
        // copies cannot disagree about the cancel.
        mDatabase.updateChildren(newFirebaseSupportData, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    if (!chargeId.equals("")) {
                        getTokens("Your order from " + bizName + " was canceled and refunded.");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("Order Canceled and Refunded.");
                        builder.setCancelable(false);
                        builder.setPositiveButton(
                                "Okay",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The page closes only after the business presses Okay,
                                        // since the dialog is not cancelable.
                                        finish();
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert11 = builder.create();
                        alert11.show();
                    } else {
                        getTokens("Your order from " + bizName + " was canceled.");
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("Order Canceled");
                        builder.setCancelable(false);
                        builder.setPositiveButton(
                                "Okay",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert11 = builder.create();
                        alert11.show();
                    }
                } else {
                    Toast.makeText(getBaseContext(), "Error. Please try again.",
                            Toast.LENGTH_LONG).show();
                }
                // Runs on success and failure alike, clearing the pending flag and the progress
                // overlay that the refund confirmation turned on.
                didTapResponse = false;
                animateView(progressOverlay, View.GONE, 0, 200);
            }
        });
    }
    /**
     * Confirms a new order with the chosen number of minutes; training orders only close the page.
     * Otherwise it checks the shared status map. If the order is still "new", it writes done
     * status, completion time and response time to both order copies, plus a full delivery record
     * for a delivery order. If the order is no longer new, the screen switches to the missed
     * state.
     */
    public void tapConfirmOrder(View view) {

        if (didSelectTrainingOrder) {
            finish();
        } else {
            if (!didTapResponse) {
                didTapResponse = true;
                globalOrderItem mApp = (globalOrderItem)getApplicationContext();
                // statusDic is read from the application object, so a status change made elsewhere
                // since this page opened is seen here.
                if (mApp.statusDic.get(orderId).equals("new")) {
                    animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
                    Map<String, Object> firebaseSupportData = new HashMap<>();
                    //ORDERS-including pending, done, future, and fail
                    firebaseSupportData.put("orders/" + bizUsername + "/" + orderId + "/status", "done");
                    firebaseSupportData.put("orders/" + bizUsername + "/" + orderId + "/completion", ServerValue.TIMESTAMP);
                    // responseTime is stored as text, for example "25".
                    firebaseSupportData.put("orders/" + bizUsername + "/" + orderId + "/responseTime", estimatedMinutes.toString());
                    firebaseSupportData.put("orders/" + bizUsername + "/" + orderId + "/responseAt", ServerValue.TIMESTAMP);
                    //USER Orders
                    firebaseSupportData.put("userOrders/" + custId + "/" + orderId + "/status", "done");
                    firebaseSupportData.put("userOrders/" + custId + "/" + orderId + "/completion", ServerValue.TIMESTAMP);
                    firebaseSupportData.put("userOrders/" + custId + "/" + orderId + "/responseTime", estimatedMinutes.toString());
                    firebaseSupportData.put("userOrders/" + custId + "/" + orderId + "/responseAt", ServerValue.TIMESTAMP);
                    // A delivery record is written only when both the address and the delivery
                    // company id are non-empty; pickup orders have an empty address and skip this
                    // block.
                    if (!deliverToAddress.equals("") && !deliveryCompanyId.equals("")) {
                        firebaseSupportData.put("deliveryOrders/" + deliveryCompanyId + "/" + orderId + "/name", custName);
                        firebaseSupportData.put("deliveryOrders/" + deliveryCompanyId + "/" + orderId + "/number", custPhone);
                        firebaseSupportData.put("deliveryOrders/" + deliveryCompanyId + "/" + orderId + "/img", custImg);
                        firebaseSupportData.put("deliveryOrders/" + deliveryCompanyId + "/" + orderId + "/id", custId);
                        firebaseSupportData.put("deliveryOrders/" + deliveryCompanyId + "/" + orderId + "/deliveryAddress", deliverToAddress);
                        firebaseSupportData.put("deliveryOrders/" + deliveryCompanyId + "/" + orderId + "/bizName", bizName);
                        firebaseSupportData.put("deliveryOrders/" + deliveryCompanyId + "/" + orderId + "/bizUsername", bizUsername);
                        firebaseSupportData.put("deliveryOrders/" + deliveryCompanyId + "/" + orderId + "/bizAddress", bizAddress);
                        firebaseSupportData.put("deliveryOrders/" + deliveryCompanyId + "/" + orderId + "/bizNumber", bizNumber);
                        // The item map from the application object is stored whole as the delivery
                        // order's items.
                        firebaseSupportData.put("deliveryOrders/" + deliveryCompanyId + "/" + orderId + "/order", mApp.getGlobalVarValue());
                        // Each unavailable item id becomes a true-valued child, as in
                        // unavailable/<itemId> = true.
                        for (String unavailableId : unavailableItems) {
                            firebaseSupportData.put("deliveryOrders/" + deliveryCompanyId + "/" + orderId + "/unavailable/" + unavailableId, true);
                        }
                        // timestamp, deliveryFee and tip come from the order record passed in as
                        // an extra, so orderRecord must be set for a delivery order.
                        firebaseSupportData.put("deliveryOrders/" + deliveryCompanyId + "/" + orderId + "/timestamp", orderRecord.get("timestamp"));
                        firebaseSupportData.put("deliveryOrders/" + deliveryCompanyId + "/" + orderId + "/deliveryFee", orderRecord.get("deliveryFee"));
                        firebaseSupportData.put("deliveryOrders/" + deliveryCompanyId + "/" + orderId + "/tip", orderRecord.get("tip"));
                        firebaseSupportData.put("deliveryOrders/" + deliveryCompanyId + "/" + orderId + "/tax", tax);
                        firebaseSupportData.put("deliveryOrders/" + deliveryCompanyId + "/" + orderId + "/chargeId", chargeId);
                        firebaseSupportData.put("deliveryOrders/" + deliveryCompanyId + "/" + orderId + "/responseTime", estimatedMinutes.toString());
                        firebaseSupportData.put("deliveryOrders/" + deliveryCompanyId + "/" + orderId + "/responseAt", ServerValue.TIMESTAMP);
                        // The delivery copy starts at "new", while the business and customer
                        // copies move to "done".
                        firebaseSupportData.put("deliveryOrders/" + deliveryCompanyId + "/" + orderId + "/status", "new");
                    }
                    mDatabase.updateChildren(firebaseSupportData, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null) {
                                Integer adjustedEta = estimatedMinutes;
                                if (!deliverToAddress.equals("") && !deliveryCompanyId.equals("")) {
                                    // Only the customer's message adds 30 minutes for delivery;
                                    // for example, 25 becomes "ready in 55 min". The stored
                                    // responseTime and the ready time shown below still use
                                    // estimatedMinutes.
                                    adjustedEta = estimatedMinutes + 30;
                                    getDeliveryTokens("New delivery order for " + bizName + "!", deliveryCompanyId);
                                }
                                getTokens("Your order from " + bizName + " will be ready in " + adjustedEta + " min.");
                                adjustTimeButton.setVisibility(View.GONE);
                                setTimeLayout.setVisibility(View.GONE);
                                horizontalInstruction.setText("ADDITIONAL OPTIONS:");
                                respondLayout.setVisibility(View.VISIBLE);
                                if (showResponseFlashing) {
                                    removeFlashOptions();
                                }
                                // Keeps the application-wide status in step, so that when onResume
                                // runs again it takes the answered branch instead of the "new"
                                // one.
                                mApp.globalCurrentOrderStatus = "done";
                                // The ready time is device time now plus estimatedMinutes: 2:10 PM
                                // with 25 minutes shows 2:35 PM followed by the short weekday
                                // name. The same text is kept in eta for the receipt.
                                Calendar calendar = Calendar.getInstance();
                                calendar.add(Calendar.MINUTE, estimatedMinutes);
                                // No Locale is given, so the device's default locale shapes the
                                // AM/PM marker and the weekday name.
                                SimpleDateFormat df = new SimpleDateFormat("h:mm a, EEE");
                                String formattedDate = df.format(calendar.getTime());
                                orderReadyTime.setText(formattedDate);
                                eta = formattedDate;
                                // The print button appears only when the application holds at
                                // least one output stream.
                                if (mApp.globalOutputStream.size() > 0) {
                                    printButton.setVisibility(View.VISIBLE);
                                } else {
                                    printButton.setVisibility(View.GONE);
                                }
                                if (rewardPoints > 0) {
                                    rewardButton.setVisibility(View.VISIBLE);
                                }
                            } else {
                                Toast.makeText(getBaseContext(), "Error. Please try again.",
                                        Toast.LENGTH_LONG).show();
                            }
                            didTapResponse = false;
                            animateView(progressOverlay, View.GONE, 0, 200);
                        }
                    });
                } else {
                    // The order is no longer new, which this page treats as a customer cancel. The
                    // flag is cleared without any write, the response controls are hidden, and the
                    // totals are dimmed before the alert.
                    didTapResponse = false;
                    setTimeLayout.setVisibility(View.GONE);
                    responseBar.setVisibility(View.GONE);
                    if (showResponseFlashing) {
                        removeFlashOptions();
                    }
                    orderReadyTime.setText("ORDER MISSED");
                    orderReadyTime.setTextColor(getResources().getColor(R.color.red));
                    subtotalTextView.setTextColor(Color.parseColor("#a8a8a8"));
                    taxTextView.setTextColor(Color.parseColor("#a8a8a8"));
                    totalTextView.setTextColor(Color.parseColor("#a8a8a8"));
                    customerCancelAlert();
                }
            }
        }

    }

    /**
     * Accepts a future order at its fixed time. The flag is set before the dialog opens, so
     * another tap does nothing while it is showing, and "Back" clears it. The write mirrors
     * tapConfirmOrder but stores no responseTime and no delivery record.
     */
    public void tapAcceptOrder(View view) {
        if (!didTapResponse) {
            didTapResponse = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Accept order for " + orderFutureVal + "?");
            builder.setCancelable(false);
            builder.setPositiveButton(
                    "Accept",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            globalOrderItem mApp = (globalOrderItem)getApplicationContext();
                            // Status is checked when "Accept" is pressed, not when the dialog
                            // opened, so a cancel that arrives in between still leads to the
                            // missed state.
                            if (mApp.statusDic.get(orderId).equals("new")) {
                                animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
                                Map<String, Object> firebaseSupportData = new HashMap<>();
                                //ORDERS-including pending, done, future, and fail
                                firebaseSupportData.put("orders/" + bizUsername + "/" + orderId + "/status", "done");
                                firebaseSupportData.put("orders/" + bizUsername + "/" + orderId + "/completion", ServerValue.TIMESTAMP);
                                firebaseSupportData.put("orders/" + bizUsername + "/" + orderId + "/responseAt", ServerValue.TIMESTAMP);
                                //USER Orders
                                firebaseSupportData.put("userOrders/" + custId + "/" + orderId + "/status", "done");
                                firebaseSupportData.put("userOrders/" + custId + "/" + orderId + "/completion", ServerValue.TIMESTAMP);
                                firebaseSupportData.put("userOrders/" + custId + "/" + orderId + "/responseAt", ServerValue.TIMESTAMP);
                                mDatabase.updateChildren(firebaseSupportData, new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                        if (databaseError == null) {
                                            // The customer message quotes orderFutureVal exactly
                                            // as it was passed in.
                                            getTokens("Your order from " + bizName + " will be ready at " + orderFutureVal + ".");
                                            setTimeLayout.setVisibility(View.GONE);
                                            horizontalInstruction.setText("ADDITIONAL OPTIONS:");
                                            respondLayout.setVisibility(View.VISIBLE);
                                            if (showResponseFlashing) {
                                                removeFlashOptions();
                                            }
                                            mApp.globalCurrentOrderStatus = "done";
                                            if (mApp.globalOutputStream.size() > 0) {
                                                printButton.setVisibility(View.VISIBLE);
                                            } else {
                                                printButton.setVisibility(View.GONE);
                                            }
                                            if (rewardPoints > 0) {
                                                rewardButton.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            Toast.makeText(getBaseContext(), "Error. Please try again.",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        didTapResponse = false;
                                        animateView(progressOverlay, View.GONE, 0, 200);
                                    }
                                });
                            } else {
                                didTapResponse = false;
                                acceptOrderButton.setVisibility(View.GONE);
                                responseBar.setVisibility(View.GONE);
                                if (showResponseFlashing) {
                                    removeFlashOptions();
                                }
                                orderReadyTime.setText("ORDER MISSED");
                                orderReadyTime.setTextColor(getResources().getColor(R.color.red));
                                subtotalTextView.setTextColor(Color.parseColor("#a8a8a8"));
                                taxTextView.setTextColor(Color.parseColor("#a8a8a8"));
                                totalTextView.setTextColor(Color.parseColor("#a8a8a8"));
                                customerCancelAlert();
                            }

                        }
                    });

            builder.setNegativeButton(
                    "Back",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Clearing the flag here matters; otherwise every later tap on this
                            // page would be ignored.
                            didTapResponse = false;
                            dialog.cancel();
                        }
                    });

            AlertDialog alert11 = builder.create();
            alert11.show();

        }
    }
    /**
     * Opens bizOrderSetStatus with this order's customer, business, totals and item lists. The
     * tapped view's tag is passed as "orderType", so each view using this handler needs a String
     * tag. Training orders do nothing.
     */
    public void tapIssue(View view) {
        if (!didSelectTrainingOrder) {
            String tagValue = (String) view.getTag();
            Intent intent = new Intent(getApplicationContext(), bizOrderSetStatus.class);
            intent.putExtra("customerName", custName);
            intent.putExtra("customerNumber", custPhone);
            intent.putExtra("customerId", custId);
            intent.putExtra("orderId", orderId);
            intent.putExtra("bizUsername", bizUsername);
            intent.putExtra("bizName", bizName);
            intent.putExtra("chargeId", chargeId);
            // pennyTotal and the totals passed here are the ones last computed by onResume, so
            // they already leave out unavailable items.
            intent.putExtra("pennyTotal", pennyTotal);
            intent.putExtra("cumulativeTotal", cumulativeTotal);
            intent.putExtra("cumulativeTotalUntax", cumulativeTotalUntax);
            intent.putExtra("itemIsTaxed", itemTax);
            intent.putExtra("orderType", tagValue);
            intent.putExtra("itemNames", itemNames);
            intent.putExtra("itemQuantities", itemQuantities);
            intent.putExtra("itemPrices", itemPrices);
            intent.putExtra("itemAddOns", itemAddOns);
            intent.putExtra("tax", tax);
            intent.putExtra("itemIds", itemIds);
            intent.putStringArrayListExtra("unavailable", unavailableItems);
            startActivity(intent);
        }

    }

    /**
     * Records a notify timestamp on the business's copy only. It then shows the local time on the
     * button, updates bizOrder's stored notify text and tells the customer the order is ready.
     */
    public void tapNotify(View view) {
        if (!didTapResponse) {
            didTapResponse = true;
            animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
            Map<String, Object> firebaseSupportData = new HashMap<>();
            firebaseSupportData.put("orders/" + bizUsername + "/" + orderId + "/notify", ServerValue.TIMESTAMP);
            mDatabase.updateChildren(firebaseSupportData, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        Date currentTime = new Date();
                        SimpleDateFormat df = new SimpleDateFormat("h:mm a");
                        String formattedDate = df.format(currentTime);
                        notifyButton.setText("Notified: " + formattedDate);
                        // The position passed is orderId's index in bizOrder.orderId2, together
                        // with the formatted time.
                        bizOrder.insertProgNotify(bizOrder.orderId2.indexOf(orderId), formattedDate);
                        getTokens("Your order from " + bizName + " is ready for pick up.");
                    } else {
                        Toast.makeText(getBaseContext(), "Error. Please try again.",
                                Toast.LENGTH_LONG).show();
                    }
                    didTapResponse = false;
                    animateView(progressOverlay, View.GONE, 0, 200);
                }
            });
        }
    }

    /**
     * Runs after onCreate and each time the page comes back, for example from bizOrderSetStatus.
     * It sets the controls for the current status, reloads unavailable items and add-ons from the
     * application object, and rebuilds the totals and time estimate from the parallel lists. It
     * refreshes the list when anything was reloaded.
     */
    @Override
    public void onResume() {
        super.onResume();
        globalOrderItem mApp = (globalOrderItem)getApplicationContext();
        // Status "new" means the business must pick a time, so the response bar flashes and only
        // the time controls stay.
        if (mApp.globalCurrentOrderStatus.equals("new")) {
            respondLayout.setVisibility(View.GONE);
            acceptOrderButton.setVisibility(View.GONE);
            horizontalInstruction.setText("SELECT ESTIMATED ORDER TIME:");
            if (!showResponseFlashing)
                flashOptions();
        } else if (mApp.globalCurrentOrderStatus.equals("future")) {
            orderReadyTime.setText(orderFutureVal);
            adjustTimeButton.setVisibility(View.GONE);
            confirmOrderButton.setVisibility(View.GONE);
            respondLayout.setVisibility(View.GONE);
            horizontalInstruction.setText("SELECT RESPONSE:");
            if (!showResponseFlashing)
                flashOptions();
        } else {
            // A non-null orderFutureVal marks a future order. The checks run in order: customer
            // cancel, then "fail", then "cancel"; otherwise the fixed time is shown.
            if (orderFutureVal != null) {
                if (userCanceled) {
                    orderReadyTime.setText("ORDER MISSED");
                    orderReadyTime.setTextColor(getResources().getColor(R.color.red));
                    respondLayout.setVisibility(View.GONE);
                    responseBar.setVisibility(View.GONE);
                } else if (mApp.globalCurrentOrderStatus.equals("fail")) {
                    orderReadyTime.setText("Not Picked Up");
                    orderReadyTime.setTextColor(Color.rgb(219,50,54));
                    respondLayout.setVisibility(View.GONE);
                    responseBar.setVisibility(View.GONE);
                } else if (mApp.globalCurrentOrderStatus.equals("cancel")) {
                    if (chargeId.equals("")) {
                        orderReadyTime.setText("Canceled");
                    } else {
                        orderReadyTime.setText("Canceled and Refunded");
                    }
                    orderReadyTime.setTextColor(Color.rgb(134,134,134));
                    respondLayout.setVisibility(View.GONE);
                    responseBar.setVisibility(View.GONE);
                } else {
                    orderReadyTime.setText(orderFutureVal);
                }
            } else {
                // An ASAP order shows its eta first; a cancel or fail status below overwrites that
                // text.
                if (eta != null && !eta.equals("")) {
                    orderReadyTime.setText(eta);
                }
                if (userCanceled) {
                    orderReadyTime.setText("ORDER MISSED");
                    orderReadyTime.setTextColor(getResources().getColor(R.color.red));
                    responseBar.setVisibility(View.GONE);
                } else if (mApp.globalCurrentOrderStatus.equals("fail")) {
                    orderReadyTime.setText("Not Picked Up");
                    orderReadyTime.setTextColor(Color.rgb(219,50,54));
                    responseBar.setVisibility(View.GONE);
                } else if (mApp.globalCurrentOrderStatus.equals("cancel")) {
                    if (chargeId.equals("")) {
                        orderReadyTime.setText("Canceled");
                    } else {
                        orderReadyTime.setText("Canceled and Refunded");
                    }
                    orderReadyTime.setTextColor(Color.rgb(134,134,134));
                    responseBar.setVisibility(View.GONE);
                }
            }
            adjustTimeButton.setVisibility(View.GONE);
            setTimeLayout.setVisibility(View.GONE);
            horizontalInstruction.setText("ADDITIONAL OPTIONS:");
        }
        Boolean reloadUnavailable = false;
        // Unavailable lists come from the application object, keyed by order id, so changes made
        // on another page show up here. unavailableItems is cleared and refilled in place rather
        // than replaced, so any holder of this list object sees the new contents.
        if (adapter != null && orderId != null) {
            if (mApp.globalUnavailableItems != null && mApp.globalUnavailableItems.get(orderId) != null) {
                reloadUnavailable = true;
                ArrayList<String> tempReload = mApp.globalUnavailableItems.get(orderId);
                unavailableItems.clear();
                unavailableItems.addAll(tempReload);
            }
            if (mApp.globalUnavailableAddOns != null && mApp.globalUnavailableAddOns.get(orderId) != null) {
                reloadUnavailable = true;
                // unavailableAddOns is pointed at the application's map for this order.
                unavailableAddOns = mApp.globalUnavailableAddOns.get(orderId);
            }
        }
        // Totals restart from zero each time, so repeated resumes do not count the same items
        // twice.
        cumulativeTotal = .0;
        cumulativeTotalUntax = .0;
        Integer totalQuantity = 0;
        for (int i = 0; i < itemNames.size(); i++) {
            String quantity = itemQuantities.get(i);
            // An unavailable item adds nothing: no quantity, no price and no add-ons.
            if (!unavailableItems.contains(itemIds.get(i))) {
                totalQuantity += Integer.valueOf(quantity);
                String unitPrice = singleItemPrice.get(i);
                // For example, unit price "4.00" with quantity "2" adds 8.00.
                cumulativeTotal = cumulativeTotal + (Double.parseDouble(unitPrice) * Double.parseDouble(quantity));
                if (!itemTax.get(i)) {
                    cumulativeTotalUntax = cumulativeTotalUntax + (Double.parseDouble(unitPrice) * Double.parseDouble(quantity));
                }
                // Items without add-ons hold "" here and skip the whole add-on part.
                if (!itemAddOnPrices.get(i).equals("")) {
                    Double addOnPrice = Double.valueOf(itemAddOnPrices.get(i));
                    //CASE: unavailable items so we need to update addOnPrice
                    if (unavailableAddOns.get(itemIds.get(i)) != null) {
                        for (String unavailableAddOn : unavailableAddOns.get(itemIds.get(i))) {
                            //create addOns list matrix
                            Map<String, ArrayList<String>> addOnsMatrix = new HashMap<>();
                            //get all addons per item
                            String tempAddOnString = itemAddOns.get(i);
                            // Starts from the current line-total text with its first character
                            // dropped; on later passes this text already includes earlier
                            // reductions.
                            Double actualItemTotal = Double.valueOf((itemPrices.get(i)).substring(1));
                            Double addOnFinalPrice = .0;
                            //get the unavailable addons
                            String[] unavailableCat = unavailableAddOn.split(":");
                            String[] unavailableNameAndPrice = unavailableCat[1].trim().split("\\(");
                            //add in the list to compare
                            if (addOnsMatrix.get(unavailableCat[0].trim()) != null) {
                                ArrayList<String> category = addOnsMatrix.get(unavailableCat[0].trim());
                                category.add(unavailableNameAndPrice[0].trim());
                                addOnsMatrix.put(unavailableCat[0].trim(), category);
                            } else {
                                ArrayList<String> category = new ArrayList<>();
                                category.add(unavailableNameAndPrice[0].trim());
                                addOnsMatrix.put(unavailableCat[0].trim(), category);
                            }
                            //get all addons per item and put into matrix
                            String[] itemAddOnMatrix = tempAddOnString.split("\n");
                            for (String itemAddOn : itemAddOnMatrix) {
                                String[] singleSection = itemAddOn.split(":");
                                String categoryName = singleSection[0];
                                if (addOnsMatrix.get(categoryName) != null) {
                                    String[] categoryItems = singleSection[1].split(",");
                                    for (String singleItemAddOn : categoryItems) {
                                        String[] actualSingleItemAddOn = singleItemAddOn.split("\\(");
                                        //if item contained values, check if its unavailable.
                                        // If unavailable, reduce the price.
                                        // Get actualItemTotal
                                        if (addOnsMatrix.get(categoryName).contains(actualSingleItemAddOn[0].trim())) {
                                            if (actualSingleItemAddOn.length > 1) {
                                                // The text after the opening parenthesis has its
                                                // first and last characters dropped before parsing,
                                                // the last being the closing parenthesis.
                                                String addOnPriceString = actualSingleItemAddOn[1].substring(1, actualSingleItemAddOn[1].length() - 1);
                                                addOnFinalPrice += Double.valueOf(addOnPriceString);
                                            }
                                            // The marker line is added only once. On later resumes
                                            // it is already present, so the line total is not
                                            // reduced again.
                                            if (!tempAddOnString.contains("**Unavailable - " + categoryName + ": " + actualSingleItemAddOn[0].trim())) {
                                                tempAddOnString += "\n**Unavailable - " + categoryName + ": " + actualSingleItemAddOn[0].trim();
                                                if (actualSingleItemAddOn.length > 1) {
                                                    tempAddOnString += " (-" + actualSingleItemAddOn[1].trim();
                                                }
                                                // The line total drops by quantity times the add-on
                                                // price: 2 × 0.50 takes 1.00 off a 9.00 line,
                                                // leaving 8.00.
                                                actualItemTotal = actualItemTotal - (Double.valueOf(quantity) * addOnFinalPrice);
                                            }
                                        }
                                    }
                                }
                            }
                            // addOnPrice is reduced on every pass, which is correct because it is
                            // read fresh from itemAddOnPrices, and that list never changes.
                            addOnPrice = addOnPrice - addOnFinalPrice;
                            itemPrices.set(i, Utility.roundTwoDecimals(actualItemTotal));
                            itemAddOns.set(i, tempAddOnString);
                            itemAddOnsPrint.set(i, tempAddOnString);
                        }
                    }
                    // Add-ons follow their item's tax flag.
                    cumulativeTotal = cumulativeTotal + (addOnPrice * Double.parseDouble(quantity));
                    if (!itemTax.get(i)) {
                        cumulativeTotalUntax = cumulativeTotalUntax + (addOnPrice * Double.parseDouble(quantity));
                    }
                }
            }
        }

        // The list is redrawn and resized only when unavailable data was reloaded.
        if (reloadUnavailable) {
            adapter.notifyDataSetChanged();
            setListViewHeight();
        }
        orderCountTextView.setText(String.valueOf(totalQuantity));
        // The estimate comes from total quantity. One item gives 10. Two to 5 items give 5 × (n −
        // 1) + 5, so 3 gives 15. Six to 9 give 5 × (n − 2) + 5, so 7 gives 30. Above 9 gives 5 ×
        // (n − 3) + 5, so 12 gives 50. Zero items falls in the second branch and gives 0.
        if (totalQuantity == 1) {
            estimatedMinutes = 10;
        } else if (totalQuantity <= 5) {
            estimatedMinutes = 5 + (5 * (totalQuantity - 1));
        } else if (totalQuantity <= 9){
            estimatedMinutes = 5 + (5 * (totalQuantity - 2));
        } else {
            estimatedMinutes = 5 + (5 * (totalQuantity - 3));
        }
        // The five labels show the estimate −10, −5, 0, +5 and +10 minutes, matching seek-bar
        // positions 0 to 4; with 15 they read 5, 10, 15, 20 and 25 min.
        adjustTime1.setText((estimatedMinutes - 10) + " min");
        adjustTime2.setText((estimatedMinutes - 5) + " min");
        adjustTime3.setText(estimatedMinutes + " min");
        adjustTime4.setText((estimatedMinutes + 5) + " min");
        adjustTime5.setText((estimatedMinutes + 10) + " min");
        // The seek bar keeps its position across a pause, so its offset is applied again.
        estimatedMinutes += (selectedTimeAdjustIndex * 5) - 10;
        confirmOrderButton.setText("CONFIRM ORDER - " + estimatedMinutes + " min");
        acceptOrderButton.setText("ACCEPT ORDER - " + orderFutureVal);
        if (mApp.globalCurrentOrderStatus.equals("new")) {
            orderReadyTime.setText(estimatedMinutes + " min");
        }
        // Only the taxable part is taxed, and tax is a rate. For example, a subtotal of 20.00 with
        // 5.00 untaxed and tax 0.08 gives taxableAmount 15.00, tTotal 1.20 and finalCost 5.00 +
        // 15.00 + 1.20 = 21.20.
        Double taxableAmount = cumulativeTotal - cumulativeTotalUntax;
        // Tax is rounded to cents through a US-locale format, so parseDouble always sees a dot as
        // the decimal separator.
        tTotal = Double.parseDouble(String.format(Locale.US, "%.2f", (tax * taxableAmount)));
        Double fTotal = tTotal + (cumulativeTotalUntax) + (taxableAmount);
        finalCost = Double.parseDouble(String.format(Locale.US, "%.2f", fTotal));
        pennyTotal = (int) Math.round(finalCost * 100);
        subtotalTextView.setText(Utility.roundTwoDecimals(cumulativeTotal));
        taxTextView.setText(Utility.roundTwoDecimals(tTotal));
        totalTextView.setText(Utility.roundTwoDecimals(finalCost));
    }

    /**
     * Locks the orientation, reads the order from extras, builds the item lists in section order,
     * creates the adapter and sets the fixed labels. Totals, the estimate and status-dependent
     * controls are left to onResume, which runs next.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_detail_response);
        // The screen is held to whichever orientation family it started in, while the sensor may
        // still flip it within that family.
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        mDatabase = FirebaseDatabase.getInstance().getReference();
        globalOrderItem mApp = (globalOrderItem)getApplicationContext();
        Bundle extras = getIntent().getExtras();
        // When extras is null every field stays unset; the code below needs chargeId and
        // deliverToAddress to be non-null.
        if (extras != null) {
            custName = extras.getString("name");
            custPhone = extras.getString("phoneNumber");
            custId = extras.getString("userId");
            custImg = extras.getString("imgLink");
            orderId = extras.getString("orderId");
            orderTime = extras.getString("time");
            orderFutureVal = extras.getString("futureVal");
            tax = extras.getDouble("tax");
            bizUsername = extras.getString("bizUsername");
            bizName = extras.getString("bizName");
            bizNumber = extras.getString("bizNumber");
            bizAddress = extras.getString("bizAddress");
            rewardEnabled = extras.getBoolean("rewardEnabled");
            userCanceled = extras.getBoolean("userCanceled");
            chargeId = extras.getString("chargeId");
            isRefunded = extras.getBoolean("isRefunded");
            completedTimeStamp = extras.getDouble("completedTimestamp");
            eta = extras.getString("eta");
            rewardPoints = extras.getInt("rewardPoints");
            selectedIndex = extras.getInt("index");
            rewardGiven = extras.getBoolean("rewardGiven");
            notifiedAt = extras.getString("notified");
            deliverToAddress = extras.getString("address");
            deliveryCompanyId = extras.getString("deliveryCompanyId");
            // The status is stored on the application object rather than on this activity, and the
            // response handlers change it there later.
            mApp.globalCurrentOrderStatus = extras.getString("orderStatus");
            didSelectTrainingOrder = extras.getBoolean("trainingOrder");
            // Replaces the empty initial list with the list passed in.
            unavailableItems = extras.getStringArrayList("unavailable");
            orderRecord = (HashMap<String, Object>) extras.getSerializable("orderRecord");
        }
        // Maps each item key to that item's field map.
        HashMap<String, Object> orderData = mApp.getGlobalVarValue();

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressOverlay = (FrameLayout) findViewById(R.id.progress_overlay);
        listView = findViewById(R.id.order_detail_listview);

        adjustTimeLayout = (LinearLayout) findViewById(R.id.adjustTimeLayout);
        adjustTimeButton = (TextView) findViewById(R.id.adjustTimeButton);

        seekBar = (SeekBar)findViewById(R.id.seekBar);

        adjustTime1 = (TextView) findViewById(R.id.timeAdjust1);
        adjustTime2 = (TextView) findViewById(R.id.timeAdjust2);
        adjustTime3 = (TextView) findViewById(R.id.timeAdjust3);
        adjustTime4 = (TextView) findViewById(R.id.timeAdjust4);
        adjustTime5 = (TextView) findViewById(R.id.timeAdjust5);

        adjustTimeLayout.setVisibility(View.GONE);
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Removes the offset of the previous position and adds the new one. For
                    // example, an estimate of 25 at position 2 (offset 0) moved to 4 gives 25 − 0
                    // + 10 = 35; moving back to 1 then gives 35 − 10 − 5 = 20.
                    Integer originalSeekBarMinutes = -((selectedTimeAdjustIndex*5) - 10);
                    estimatedMinutes += originalSeekBarMinutes;
                    // The label for the old position is set back to normal, and the label for the
                    // new position is set bold below.
                    if (selectedTimeAdjustIndex == 0) {
                        adjustTime1.setTypeface(null, Typeface.NORMAL);
                    } else if (selectedTimeAdjustIndex == 1) {
                        adjustTime2.setTypeface(null, Typeface.NORMAL);
                    } else if (selectedTimeAdjustIndex == 2) {
                        adjustTime3.setTypeface(null, Typeface.NORMAL);
                    } else if (selectedTimeAdjustIndex == 3) {
                        adjustTime4.setTypeface(null, Typeface.NORMAL);
                    } else if (selectedTimeAdjustIndex == 4) {
                        adjustTime5.setTypeface(null, Typeface.NORMAL);
                    }
                    selectedTimeAdjustIndex = seekBar.getProgress();
                    if (selectedTimeAdjustIndex == 0) {
                        adjustTime1.setTypeface(null, Typeface.BOLD);
                    } else if (selectedTimeAdjustIndex == 1) {
                        adjustTime2.setTypeface(null, Typeface.BOLD);
                    } else if (selectedTimeAdjustIndex == 2) {
                        adjustTime3.setTypeface(null, Typeface.BOLD);
                    } else if (selectedTimeAdjustIndex == 3) {
                        adjustTime4.setTypeface(null, Typeface.BOLD);
                    } else if (selectedTimeAdjustIndex == 4) {
                        adjustTime5.setTypeface(null, Typeface.BOLD);
                    }
                    Integer seekbarMinutes = (selectedTimeAdjustIndex*5) - 10;
                    estimatedMinutes += seekbarMinutes;
                    orderReadyTime.setText(estimatedMinutes + " min");
                    confirmOrderButton.setText("CONFIRM ORDER - " + estimatedMinutes + " min");
                }
            });
        }

        printButton = (Button) findViewById(R.id.print);
        rewardButton = (Button) findViewById(R.id.rewardButton);

        respondLayout = (LinearLayout) findViewById(R.id.respondlayout);
        responseBar = (LinearLayout) findViewById(R.id.responseBar);
        //consolidate items by section
        ArrayList<Integer> sectionIndexList = new ArrayList<>();
        Map<Integer, String> sectionNamesDic = new HashMap<>();
        Map<Integer, ArrayList<Integer>> sectionIndexDic = new HashMap<>();
        ArrayList<String> itemNameList= new ArrayList<>();
        ArrayList<String> quantityList = new ArrayList<>();
        ArrayList<String> costList = new ArrayList<>();
        ArrayList<String> addOnList = new ArrayList<>();

        ArrayList<String> itemIdList = new ArrayList<>();
        ArrayList<String> itemSingleList = new ArrayList<>();
        ArrayList<String> itemAddOnsList = new ArrayList<>();
        ArrayList<String> addOnsPrintList = new ArrayList<>();
        ArrayList<Boolean> itemTaxesList = new ArrayList<>();
        // Counts items that have both a section index and a section name, so the code below can
        // tell whether the sorted order covers every item.
        Integer originalSectionIndexCounter = 0;
        for (Map.Entry<String, Object> map : orderData.entrySet()) {
            HashMap<String, Object> data = (HashMap<String, Object>) map.getValue();
            if (data.get("sectionIndex") != null) {
                Integer sectionIndexInt = Integer.valueOf(data.get("sectionIndex").toString());
                if (data.get("sectionName") != null) {
                    String sectionName = data.get("sectionName").toString();
                    originalSectionIndexCounter += 1;
                    if (!sectionIndexList.contains(sectionIndexInt)) {
                        sectionIndexList.add(sectionIndexInt);
                        sectionNamesDic.put(sectionIndexInt, sectionName);
                    }
                }
                ArrayList<Integer> itemIndexes;
                if (sectionIndexDic.get(sectionIndexInt) != null) {
                    itemIndexes = sectionIndexDic.get(sectionIndexInt);
                } else {
                    itemIndexes = new ArrayList<>();
                }
                // This is the item's position in the unsorted lists, which equals the list size
                // before the item is added below.
                itemIndexes.add(itemIdList.size());
                sectionIndexDic.put(sectionIndexInt, itemIndexes);
            }
            Boolean taxable = true;
            if (data.get("tax") != null) {
                taxable = (Boolean) data.get("tax");
            }
            itemTaxesList.add(taxable);
            itemIdList.add(map.getKey());
            itemNameList.add(data.get("name").toString());
            quantityList.add(data.get("quantity").toString());
            if (data.get("addOns") != null) {
                String addOn = data.get("addOns").toString();
                addOnList.add(addOn);
                // Indents every add-on line after the first by four spaces for the receipt.
                addOnsPrintList.add(addOn.replaceAll("\n", "\n    "));
            } else {
                addOnList.add("");
                addOnsPrintList.add("");
            }
            Double addOnLineCost = .0;
            if (data.get("addOnPrices") != null) {
                itemAddOnsList.add(data.get("addOnPrices").toString());
                // The add-on line cost is the per-unit add-on price times quantity, for example
                // 0.50 × 2 = 1.00.
                addOnLineCost = Double.parseDouble(data.get("addOnPrices").toString()) * Double.parseDouble(data.get("quantity").toString());
            } else {
                itemAddOnsList.add("");
            }
            // The first character of "cost" is dropped before parsing.
            String finalPrice = data.get("cost").toString().substring(1);
            itemSingleList.add(finalPrice);
            // Line total is add-ons plus unit price times quantity: 1.00 + 4.00 × 2 gives "9.00"
            // after rounding.
            costList.add(Utility.roundTwoDecimals(addOnLineCost + Double.parseDouble(finalPrice) * Double.parseDouble(data.get("quantity").toString())));
        }

        orderCountTextView = (TextView) findViewById(R.id.itemCount);
        horizontalInstruction = (TextView) findViewById(R.id.horizontalSelectTimeInstruction);
        // Reward and print are hidden until the order is answered; the stream check below can
        // still make print visible.
        if (mApp.globalCurrentOrderStatus.equals("new") || mApp.globalCurrentOrderStatus.equals("future")) {
            rewardButton.setVisibility(View.GONE);
            printButton.setVisibility(View.GONE);
        }

        // No reward points hides the button; points already given only relabel it.
        if (rewardPoints == 0) {
            rewardButton.setVisibility(View.GONE);
        } else if (rewardGiven) {
            rewardButton.setText("Points Added.");
        }
        if (mApp.globalOutputStream.size() > 0) {
            printButton.setVisibility(View.VISIBLE);
        } else {
            printButton.setVisibility(View.GONE);
        }

        if (isRefunded) {
            cumulativeTotal = .0;
            cumulativeTotalUntax = .0;
        }
        TextView orderName = (TextView) findViewById(R.id.order_detail_customer_info);
        orderName.setText(custName);

        TextView orderNumber = (TextView) findViewById(R.id.order_detail_customer_number);
        orderNumber.setText(custPhone);

        orderType = (TextView) findViewById(R.id.orderType);
        orderReadyTime = (TextView) findViewById(R.id.orderReadyTime);
        // Sorting the section indices and then flattening turns items A (section 2), B (section 1)
        // and C (section 2), taken in map order, into B, A, C, with itemsPerSection [0, 1, 1].
        Collections.sort(sectionIndexList);
        ArrayList<String> sectionNames = new ArrayList<>();
        ArrayList<Integer> sectionItemCount = new ArrayList<>();
        // Holds the running start offset of each section; for the example above it ends as [0, 1]
        // after the final total is removed.
        sectionItemCount.add(0);
        ArrayList<Integer> itemsPerSection = new ArrayList<>();
        Integer updatedSectionIndexCounter = 0;
        for (int i = 0; i < sectionIndexList.size(); i++) {
            sectionNames.add(sectionNamesDic.get(sectionIndexList.get(i)));
            updatedSectionIndexCounter += sectionIndexDic.get(sectionIndexList.get(i)).size();
            sectionItemCount.add(updatedSectionIndexCounter);
            for (Integer itemIndex : sectionIndexDic.get(sectionIndexList.get(i))) {
                itemsPerSection.add(i);
                itemNames.add(itemNameList.get(itemIndex));
                itemQuantities.add(quantityList.get(itemIndex));
                itemAddOns.add(addOnList.get(itemIndex));
                itemPrices.add(costList.get(itemIndex));
                itemIds.add(itemIdList.get(itemIndex));
                singleItemPrice.add(itemSingleList.get(itemIndex));
                itemAddOnPrices.add(itemAddOnsList.get(itemIndex));
                itemAddOnsPrint.add(addOnsPrintList.get(itemIndex));
                itemTax.add(itemTaxesList.get(itemIndex));
            }
        }
        sectionItemCount.remove(sectionItemCount.size() - 1);

        // not every item has a section: fall back to the unsorted lists
        if (originalSectionIndexCounter != itemNameList.size()) {
            itemNames = itemNameList;
            itemQuantities = quantityList;
            itemAddOns = addOnList ;
            itemPrices = costList;
            itemIds = itemIdList;
            singleItemPrice = itemSingleList;
            itemAddOnPrices = itemAddOnsList;
            itemAddOnsPrint = addOnsPrintList;
            itemTax = itemTaxesList;
        }

        // The adapter receives the item lists, the cancel flag, the unavailable list and the
        // section data; setListViewHeight then sizes the list for the screen width.
        adapter = new order_detail_listadapter(this, itemNames, itemQuantities, itemAddOns, itemPrices, userCanceled, unavailableItems, itemIds, itemsPerSection, sectionNames);
        listView.setAdapter(adapter);
        setListViewHeight();

        subtotalTextView = (TextView) findViewById(R.id.order_detail_subtotal);
        taxTextView = (TextView) findViewById(R.id.order_detail_tax);
        totalTextView = (TextView) findViewById(R.id.order_detail_total);

        TextView paidStatusTextView = (TextView) findViewById(R.id.paidStatus);
        // An empty chargeId means the order is not prepaid; the same test decides whether the
        // refund menu shows and which payment line the receipt prints.
        if (chargeId.equals("")) {
            paidStatusTextView.setText("Not Paid");
            paidStatusTextView.setTextColor(Color.parseColor("#F77043"));
        } else {
            paidStatusTextView.setText("Prepaid");
            paidStatusTextView.setTextColor(Color.parseColor("#1AAB56"));
        }

        if (userCanceled) {
            subtotalTextView.setTextColor(Color.parseColor("#a8a8a8"));
            taxTextView.setTextColor(Color.parseColor("#a8a8a8"));
            totalTextView.setTextColor(Color.parseColor("#a8a8a8"));
        }

        setTimeLayout = (LinearLayout) findViewById(R.id.setTimeResponseLayout);
        confirmOrderButton = (Button) findViewById(R.id.confirmOrder);
        acceptOrderButton = (Button) findViewById(R.id.acceptorder);

        deliveryLayout = (LinearLayout) findViewById(R.id.deliveryLayout);
        deliveryAddress = (TextView) findViewById(R.id.deliveryAddress);
        // Delivery orders show the address and relabel the order type; pickup orders hide the
        // delivery block.
        if (!deliverToAddress.equals("")) {
            orderType.setText("Deliver By");
            deliveryAddress.setText(deliverToAddress);
        } else {
            deliveryLayout.setVisibility(View.GONE);
        }

        notifyButton = (Button) findViewById(R.id.orderReady);
        // A stored notify time restores the button label.
        if (notifiedAt != null && !notifiedAt.equals("")) {
            notifyButton.setText("Notified: " + notifiedAt);
        }
    }

    /**
     * Asks for confirmation only while a request is pending; otherwise the page closes at once.
     * Returns true so the navigation counts as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (didTapResponse == true) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you want to leave the page? Changes may not be saved.");
            builder.setCancelable(true);
            builder.setPositiveButton(
                    "Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                      finish();
                        }
                    });
            builder.setNegativeButton(
                    "No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert11 = builder.create();
            alert11.show();

        } else {
            finish();
        }
        return true;
    }

    /**
     * Follows the same rule as the up arrow and calls finish itself rather than the default back
     * handling.
     */
    @Override
    public void onBackPressed() {
        if (didTapResponse == true) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you want to leave the page? Changes may not be saved.");
            builder.setCancelable(true);
            builder.setPositiveButton(
                    "Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            builder.setNegativeButton(
                    "No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert11 = builder.create();
            alert11.show();

        } else {
            finish();
        }
    }

    /**
     * Returning false when chargeId is empty keeps the refund menu hidden for unpaid orders.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.refund_button, menu);
        return !chargeId.equals("");
    }

    /**
     * The refund item opens refundAlert unless another request is pending; the event counts as
     * handled either way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refund:
                if (!didTapResponse) {
                    refundAlert();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Decides whether a refund is still allowed and asks for confirmation. An order already
     * refunded only gets a notice. With a known completion time, a refund is allowed within 24
     * hours, and only if that time is later than the last cash-out; otherwise the dialog says
     * which limit applied. No dialog is shown while the activity is finishing.
     */
    public void refundAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        if (isRefunded) {
            builder.setMessage("Order has already been refunded.");
            builder.setPositiveButton(
                    "Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert11 = builder.create();
            if (!isFinishing())
                alert11.show();
        } else {
            globalOrderItem mApp = (globalOrderItem)getApplicationContext();
            Boolean canBeRefunded = true;
            Boolean alreadyExpired = false;
            // A completion time of 0.0 means none is known, and then both limits are skipped.
            if (completedTimeStamp != .0) {
                Long tsLong = System.currentTimeMillis();
                Double currentTime = Double.valueOf(tsLong);
                // Time since completion in seconds, where 86400 seconds is 24 hours. An order
                // completed 3 hours ago gives 10800, which is under the limit.
                Double timeDifference = (currentTime - completedTimeStamp) / 1000;
                if (timeDifference < 86400) {
                    // Within the window, a completion time at or before lastCashOut blocks the
                    // refund; a null lastCashOut allows it.
                    if (mApp.lastCashOut != null && !(completedTimeStamp > mApp.lastCashOut)) {
                        canBeRefunded = false;
                    }
                } else {
                    alreadyExpired = true;
                    canBeRefunded = false;
                }
            }

            if (canBeRefunded) {
                builder.setMessage("Refund the customer's order?");
                builder.setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Set until the refund's answer clears it, so the menu cannot send
                                // a second refund meanwhile.
                                didTapResponse = true;
                                animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
                                // Type 0 makes a successful refund continue into finishCancel.
                                refund(0);
                                dialog.cancel();
                            }
                        });
                builder.setNegativeButton(
                        "No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert11 = builder.create();
                if (!isFinishing())
                    alert11.show();
            } else {
                if (alreadyExpired) {
                    builder.setMessage("Cannot be refunded. 24 hours have already passed.");
                } else {
                    builder.setMessage("Cannot be refunded. You have already cashed out for this order.");
                }
                builder.setPositiveButton(
                        "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert11 = builder.create();
                if (!isFinishing())
                    alert11.show();
            }
        }
    }
    /**
     * Sends an asynchronous refund request for pennyTotal cents with the charge, customer and
     * order ids. A non-success HTTP status is routed to onFailure with a null throwable, so both
     * kinds of failure clear the pending flag and overlay and show the same dialog. On Android,
     * Retrofit delivers these callbacks on the main thread, so the view changes made in them are
     * allowed.
     */
    private void refund(Integer type) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(HerokuService.BASE_URL).build();
        HerokuService service = retrofit.create(HerokuService.class);
        Call<ResponseBody> call = service.issueRefund(pennyTotal, chargeId, custId, orderId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A refused refund is handled as a failure. Any other type does nothing further
                // once the server answers.
                if (!response.isSuccessful()) {
                    onFailure(call, null);
                } else if (type == 0) {
                    finishCancel();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The throwable is not read, so network errors and refused refunds get the same
                // message.
                Context context = bizOrderDetail.this;
                didTapResponse = false;
                animateView(progressOverlay, View.GONE, 0, 200);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Refund did not go through. Please check your internet connection.");
                builder.setCancelable(true);
                builder.setNegativeButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert11 = builder.create();
                alert11.show();
            }
        });
    }

    /**
     * Fades a view in to toAlpha, or out to 0, over duration milliseconds, and sets the final
     * visibility when the fade ends. A view being shown starts at alpha 0, and the view is made
     * visible first in both cases so a fade-out can be seen. For example, (overlay, VISIBLE, 0.4f,
     * 200) fades from 0 to 0.4 in 200 ms.
     */
    public static void animateView(final View view, final int toVisibility, float toAlpha, int duration) {
        boolean show = toVisibility == View.VISIBLE;
        if (show) {
            view.setAlpha(0);
        }
        view.setVisibility(View.VISIBLE);
        view.animate().setDuration(duration).alpha(show ? toAlpha : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(toVisibility);
            }
        });
    }

    /**
     * Reads the delivery company's tokens once and notifies them. Here the tokens are the child
     * values, unlike getTokens, which uses the child keys. A cancelled read sends nothing.
     */
    private void getDeliveryTokens(final String message, String companyId){
        mDatabase.child("deliveryProfiles/" + companyId + "/tokens").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        showDeliveryData(dataSnapshot, message);
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }
    private void showDeliveryData(DataSnapshot dataSnapshot, String message) {

        List<String> tokenList = new ArrayList<>();
        for(DataSnapshot ds : dataSnapshot.getChildren()) {
            Object token = ds.getValue();
            tokenList.add(token.toString());
        }
        sendNotification(tokenList, message);
    }

    /**
     * Reads the customer's tokens once; each token is a child key under users/<custId>/tokens. A
     * cancelled read sends nothing.
     */
    private void getTokens(final String message){
        mDatabase.child("users/" + custId + "/tokens").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        showData(dataSnapshot, message);
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }
    private void showData(DataSnapshot dataSnapshot, String message) {

        List<String> tokenList = new ArrayList<>();
        for(DataSnapshot ds : dataSnapshot.getChildren()) {
            String token = ds.getKey();
            tokenList.add(token);
        }
        sendNotification(tokenList, message);
    }

    /**
     * Any exception from sending is printed and otherwise ignored, so a failed notification never
     * undoes the database write that came before it.
     */
    private void sendNotification(List<String> tokenList, String message) {
        try {
            FCMNotification.pushFCMNotification(tokenList, message, bizName, "", "0");
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks before adding points; once rewardGiven is true, only a toast appears.
     */
    public void addReward(View view) {
        if (rewardGiven) {
            Toast.makeText(this,"Points already added.", Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Add " + rewardPoints + " Reward Points?");
            builder.setPositiveButton(
                    "Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            saveReward();
                        }
                    });
            builder.setNegativeButton(
                    "No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }

    /**
     * Writes the points to the business's order copy and to the customer's rewards under this
     * business, together with the business name. On success it marks the reward in bizOrder at
     * selectedIndex, relabels the button and notifies the customer; on failure nothing on the page
     * changes.
     */
    public void saveReward() {
        Map<String, Object> firebaseSupportData = new HashMap<>();
        firebaseSupportData.put("orders/" + bizUsername + "/" + orderId + "/earn/", rewardPoints);
        Map<String, Object> rewardData = new HashMap<>();
        rewardData.put("earn", rewardPoints);
        rewardData.put("timestamp", ServerValue.TIMESTAMP);
        firebaseSupportData.put("rewards/" + custId + "/" + bizUsername + "/pts/" + orderId, rewardData);
        firebaseSupportData.put("rewards/" + custId + "/" + bizUsername + "/name", bizName);
        mDatabase.updateChildren(firebaseSupportData, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    bizOrder.setGivenPointsBool(selectedIndex);
                    rewardGiven = true;
                    rewardButton.setText("Points have been added.");
                    getTokens("You earned " + rewardPoints.toString() + " points from " + bizName + ".");
                }
            }
        });
        // This toast shows as soon as the write is started, before the completion callback runs.
        Toast.makeText(this,"Points Added", Toast.LENGTH_LONG).show();
    }
    /**
     * Any exception from printing is printed to the log and the page carries on.
     */
    public void printScreen(View view) {
        try {
            printData();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // print text
    private void printData() throws IOException {
        // Builds the receipt text from the order's fields and item lists, then writes the same
        // bytes to every output stream the application holds. The pickup or delivery wording, and
        // the choice of future time or eta, depend on deliverToAddress and orderFutureVal. Any
        // exception, including one from a stream, is printed and stops the remaining writes.
        try {
            String textToPrint = "\n";
            textToPrint += "\n" + bizName + "\n";
            textToPrint += "Guest: " + custName + "\n";
            textToPrint += "Number: " + custPhone + "\n";
            if (orderFutureVal != null) {
                if (!deliverToAddress.equals("")) {
                    textToPrint += "Deliver at: " + orderFutureVal + "\n";
                } else {
                    textToPrint += "Pickup At: " + orderFutureVal + "\n";
                }
            } else {
                if (!deliverToAddress.equals("")) {
                    textToPrint += "Deliver by: " + eta + "\n";
                } else {
                    textToPrint += "ETA: " + eta + "\n";
                }
            }
            if (!deliverToAddress.equals("")) {
                textToPrint += "Delivery Address: " + deliverToAddress + "\n";
            }
            textToPrint += "--------------------\n\n";
            for(int j = 0; j < itemNames.size(); j++){
                // Each item line is quantity, three spaces, name, a dash and the line total text;
                // its add-on text follows on the next line, indented.
                String finalString = itemQuantities.get(j) + "   " + itemNames.get(j) + " - " + itemPrices.get(j) + "\n";
                if (!itemAddOns.get(j).equals("")) {
                    finalString += "    " + itemAddOnsPrint.get(j) + "\n";
                }
                finalString += "\n";
                textToPrint += finalString;
            }
            // The totals are the ones computed by the last onResume.
            textToPrint += "SUBTOTAL:     " + Utility.roundTwoDecimals(cumulativeTotal) + "\n";
            textToPrint += "TAX:          " + Utility.roundTwoDecimals(tTotal) + "\n";
            textToPrint += "TOTAL DUE:    " + Utility.roundTwoDecimals(finalCost) + "\n\n\n";
            if (chargeId.equals("")) {
                textToPrint += "Payment Status: Pay at pickup\n";
            } else {
                textToPrint += "Payment Status: PRE-PAID\n";
            }
            textToPrint += "--------------------\n\n\n";
            textToPrint += "THANKS FOR ORDERING ON NESS!\n";
            textToPrint += "ENJOY YOUR FOOD\n";
            textToPrint += "\n\n\n\n\n";

            globalOrderItem mApp = (globalOrderItem)getApplicationContext();
            for (OutputStream os: mApp.globalOutputStream) {
                // The text is encoded in the GB18030 character set before it is written.
                os.write(textToPrint.getBytes("GB18030"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Shown when a response finds the order no longer new; it is not cancelable, so Okay must be
     * pressed.
     */
    private void customerCancelAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("You took more than 5 minutes to respond and customer canceled their order.");
        builder.setCancelable(false);
        builder.setNegativeButton(
                "Okay",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }
    /**
     * Alternates the response bar background between two colours every 400 ms, looping without
     * end. The start is posted 100 ms later through a Handler, and showResponseFlashing is set at
     * once so onResume will not start another.
     */
    private void flashOptions() {
        showResponseFlashing = true;
        responseBarAnimation = new AnimationDrawable();
        responseBarHandler = new Handler();
        responseBarAnimation.addFrame(new ColorDrawable(Color.parseColor("#FFFFFF")), 400);
        responseBarAnimation.addFrame(new ColorDrawable(Color.parseColor("#d6f3ff")), 400);
        responseBarAnimation.setOneShot(false);
        responseBar.setBackground(responseBarAnimation);
        responseBarHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                responseBarAnimation.start();
            }
        }, 100);
    }
    /**
     * Clears the background, removes the delayed start if it has not run yet, and stops the
     * animation. The null checks let it run even when flashOptions never ran.
     */
    private void removeFlashOptions() {
        showResponseFlashing = false;
        responseBar.setBackgroundResource(0);
        if (responseBarHandler != null) {
            responseBarHandler.removeCallbacksAndMessages(null);
        }
        if (responseBarAnimation != null) {
            responseBarAnimation.stop();
        }
    }
    /**
     * Passes the screen width in pixels to Utility.setListViewHeightBasedOnChildren. It is called
     * after the adapter is set and whenever unavailable data changes the rows.
     */
    private void setListViewHeight() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        Utility.setListViewHeightBasedOnChildren(listView, width);
    }
}
