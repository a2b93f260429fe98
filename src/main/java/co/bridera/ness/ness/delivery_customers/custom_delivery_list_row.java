/*
 * Adapter that shows one delivery summary per row from four parallel lists: customer names,
 * customer numbers, business names and order totals. Row i takes element i of each list, and the
 * row count comes from customer_names alone. onBindViewHolder fills the four TextViews of one
 * inflated custom_delivery_list_row layout.
 */
package co.bridera.ness.ness.delivery_customers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.bridera.ness.ness.R;

import java.util.List;

public class custom_delivery_list_row extends RecyclerView.Adapter<custom_delivery_list_row.ViewHolder>{
    /**
     * Parallel lists held by reference, where index i across all four describes one delivery. If
     * another list is shorter than customer_names, binding that row throws
     * IndexOutOfBoundsException.
     */
    private List<String> customer_names;
    private List<String> customer_numbers;
    private List<String> business_names;
    private List<String> order_totals;

    /**
     * Finds the four TextViews once, when the row is created, so binding only has to set text.
     */
    public class ViewHolder  extends RecyclerView.ViewHolder{
        public View layout;
        public TextView customerName;
        public TextView customerNumber;
        public TextView businessName;
        public TextView orderTotal;

        public ViewHolder(View v){
            super(v);
            layout = v;
            customerName = (TextView) v.findViewById(R.id.customer_name);
            customerNumber = (TextView) v.findViewById(R.id.customer_number);
            businessName = (TextView) v.findViewById(R.id.business_name);
            orderTotal = (TextView) v.findViewById(R.id.order_total);
        }
    }

    //Allows for passing the delivery details lists to the row
    public custom_delivery_list_row(List<String> customer_names, List<String> customer_numbers, List<String> business_names, List<String> order_totals){
        // Stores the caller's lists directly. Later changes to them show once the adapter is
        // notified.
        this.customer_names = customer_names;
        this.customer_numbers = customer_numbers;
        this.business_names = business_names;
        this.order_totals = order_totals;
    }

    @Override
    public custom_delivery_list_row.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.custom_delivery_list_row, parent, false);

        custom_delivery_list_row.ViewHolder vh = new custom_delivery_list_row.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(custom_delivery_list_row.ViewHolder holder, int position){
        //Getting row information
        String customerName = customer_names.get(position);
        String customerNumber = customer_numbers.get(position);
        String businessName = business_names.get(position);
        String orderTotal = order_totals.get(position);

        //Setting information
        holder.customerName.setText(customerName);
        holder.customerNumber.setText(customerNumber);
        holder.businessName.setText(businessName);
        holder.orderTotal.setText(orderTotal);
    }

    @Override
    public int getItemCount(){
        // Only customer_names sets the row count. For example, ten names give ten rows even if the
        // other lists are longer.
        return customer_names.size();
    }
}
