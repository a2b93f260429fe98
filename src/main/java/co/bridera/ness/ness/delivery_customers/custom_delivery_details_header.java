/*
 * Adapter that draws a delivery as a header, item rows and a footer in one RecyclerView.
 * getItemViewType returns the position itself, so onCreateViewHolder and onBindViewHolder both
 * pick the row kind by one rule. Position 0 is the header, items.size()+1 is the footer, and any
 * position between is the item at index position-1. getItemCount adds two rows for the header and
 * footer. With three items, positions 0 to 4 give header, items 0 to 2, then footer.
 */
package co.bridera.ness.ness.delivery_customers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.bridera.ness.ness.R;

import java.util.ArrayList;

public class custom_delivery_details_header extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Values shown in the header row. A null value shows as empty text.
     */
    private String customer_name;
    private String customer_address;
    private String customer_number;

    private String biz_name;
    private String biz_address;
    private String delivery_distance;

    /**
     * Held by reference. If the caller's list changes, the row count and footer position change
     * with it, but rows redraw only after a notify call.
     */
    private ArrayList<String> items;
    private String orderTotal;

    /**
     * Each holder class matches one of the three layouts inflated in onCreateViewHolder and finds
     * its TextViews once, when it is created.
     */
    public class ViewHolderHeader extends RecyclerView.ViewHolder{
        public TextView customerName;
        public TextView customerAddress;
        public TextView customerNumber;

        public TextView bizName;
        public TextView bizAddress;
        public TextView deliveryDistance;


        public ViewHolderHeader(View v){
            super(v);
            customerName = (TextView) v.findViewById(R.id.customerName);
            customerAddress = (TextView) v.findViewById(R.id.customerAddress);
            customerNumber = (TextView) v.findViewById(R.id.customerNumber);

            bizName = (TextView) v.findViewById(R.id.bizName);
            bizAddress = (TextView) v.findViewById(R.id.bizAddress);
            deliveryDistance = (TextView) v.findViewById(R.id.deliveryDistance);
        }
    }

    public class ViewHolderItems extends RecyclerView.ViewHolder{
        public TextView itemName;

        public ViewHolderItems(View v){
            super(v);
            itemName = (TextView)v.findViewById(R.id.itemNameEditText);
        }
    }

    public class ViewHolderFooter extends RecyclerView.ViewHolder{
        public TextView orderTotal;
        public ViewHolderFooter(View v){
            super(v);
            orderTotal = (TextView) v.findViewById(R.id.orderTotal);
        }
    }

    public custom_delivery_details_header(String customer_name, String customer_address, String customer_number, String biz_name, String biz_address, String delivery_distance, ArrayList<String> items, String orderTotal){
        this.customer_name = customer_name;
        this.customer_address = customer_address;
        this.customer_number = customer_number;
        this.biz_name = biz_name;
        this.biz_address = biz_address;
        this.delivery_distance = delivery_distance;
        this.items = items;
        this.orderTotal = orderTotal;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every branch below assigns this, so the null start is never returned.
        RecyclerView.ViewHolder viewHolder = null;

        //Creating the viewholder for the header
        if(viewType == 0){
            View header = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.custom_delivery_details_header, parent, false);
            viewHolder = new ViewHolderHeader(header);
        }
        //Creating the viewholder for the footer
        else if(viewType == (items.size()+1)){
            // viewType equals the position, so this is the footer; with two items its type is 3.
            View footer = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.custom_delivery_details_footer, parent, false);
            viewHolder = new ViewHolderFooter(footer);
        }
        //Creating the viewholder for the items list
        else{
            // Any other type, from 1 to items.size(), is an item row.
            View items = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.custom_delivery_details_items, parent, false);
            viewHolder = new ViewHolderItems(items);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        //Updating header
        if(position == 0){
            // The cast holds because position 0 has view type 0, and that type always gets a
            // ViewHolderHeader.
            ViewHolderHeader viewHolderHeader = (ViewHolderHeader) holder;

            viewHolderHeader.customerName.setText(customer_name);
            viewHolderHeader.customerAddress.setText(customer_address);
            viewHolderHeader.customerNumber.setText(customer_number);

            viewHolderHeader.bizName.setText(biz_name);
            viewHolderHeader.bizAddress.setText(biz_address);
            viewHolderHeader.deliveryDistance.setText(delivery_distance);
        }
        //Updating Footer
        else if (position == (items.size()+1)){
            ViewHolderFooter viewHolderFooter = (ViewHolderFooter) holder;
            viewHolderFooter.orderTotal.setText(orderTotal);
        }
        //Updating items (position 0 is the header)
        else {
            ViewHolderItems viewHolderItems = (ViewHolderItems) holder;
            // Position 1 shows items.get(0), and the last item sits at position items.size(), just
            // before the footer.
            viewHolderItems.itemName.setText(items.get(position - 1));
        }
    }

    @Override
    public int getItemViewType(int position){
        // Each position is its own view type, so a holder created for position p is only rebound
        // at p, and the casts in onBindViewHolder always match.
        return position;
    }

    @Override
    public int getItemCount(){
        // One header and one footer surround the items, so an empty list still gives two rows.
        return 2+items.size();
    }
}
