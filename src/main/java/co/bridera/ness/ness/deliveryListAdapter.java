/*
 * Renders each order id in its list as a row whose text comes from that order's map in
 * globalOrderItem's globalDeliveryOrderMap. Each row shows the business name, the business
 * address, the pickup time or a cancel badge, and the preview text. Every id must already be
 * stored in that map, since looking up a missing id throws.
 */
package co.bridera.ness.ness;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class deliveryListAdapter extends ArrayAdapter<String> {

    globalOrderItem mApp;
    private final Activity activityContext;
    private final ArrayList<String> orderId;

    public deliveryListAdapter(Activity activityContext, ArrayList<String>orderId, globalOrderItem mApp) {
        super(activityContext, R.layout.deliver_admin_row, orderId);
        this.activityContext = activityContext;
        this.orderId= orderId;
        this.mApp= mApp;

    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
    
        // A new row is inflated on each call, and the recycled view argument is not reused.
        View rowView = activityContext.getLayoutInflater().inflate(R.layout.deliver_admin_row, null, true);
        TextView userName = (TextView) rowView.findViewById(R.id.userName);
        TextView userNumber = (TextView) rowView.findViewById(R.id.userNumber);
        TextView orderTime = (TextView)rowView.findViewById(R.id.orderTime);
        TextView itemsCount = (TextView) rowView.findViewById(R.id.itemsCount);

        // All five fields come from the same map entry. A missing key such as status makes
        // toString throw.
        String oId = orderId.get(position);
        String bizName = mApp.globalDeliveryOrderMap.get(oId).get("bizName").toString();
        String bizAddress = mApp.globalDeliveryOrderMap.get(oId).get("bizAddress").toString();
        String pickupTime = mApp.globalDeliveryOrderMap.get(oId).get("pickupTime").toString();
        String preview = mApp.globalDeliveryOrderMap.get(oId).get("preview").toString();
        String status = mApp.globalDeliveryOrderMap.get(oId).get("status").toString();

        userName.setText(bizName);
        userNumber.setText(bizAddress);
        // "cancel" replaces the pickup time with "Cancel" on a red background. Any other status
        // shows the pickup time on the accept background.
        if(status.equals("cancel")){
            orderTime.setText("Cancel");
            orderTime.setBackgroundResource(R.drawable.roundedred);
        }
        else{
            orderTime.setText(pickupTime);
            orderTime.setBackgroundResource(R.drawable.roundedacceptorder);
        }
        
        itemsCount.setText(preview);

        return rowView;
    };
}
