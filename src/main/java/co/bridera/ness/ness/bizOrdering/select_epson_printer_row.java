package co.bridera.ness.ness.bizOrdering;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.bridera.ness.ness.R;

import java.util.List;

//The RecyclerView for selecting printers
public class select_epson_printer_row extends RecyclerView.Adapter<select_epson_printer_row.ViewHolder> {
    /**
     * Held by reference, so changes to the caller's list show only after a notify call.
     */
    private List<String> printer_list;
    /**
     * Set by the constructor, and by the activity when a row is tapped.
     */
    String selectedPrinter;

    public class ViewHolder  extends RecyclerView.ViewHolder{
        public View layout;
        public TextView printerName;
        public ImageView selectedImg;

        public ViewHolder(View v){
            super(v);
            layout = v;
            printerName = (TextView) v.findViewById(R.id.printer_name);
            selectedImg = (ImageView) v.findViewById(R.id.selected_printer_img);
        }
    }

    //Allows for passing a list of printers and the selected one to the row
    public select_epson_printer_row(List<String> myDataset, String selectedPrinter){
        printer_list = myDataset;
        this.selectedPrinter = selectedPrinter;
    }

    @Override
    public select_epson_printer_row.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.select_epson_printer_row, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position){
        String currentPrinter = printer_list.get(position);
        holder.printerName.setText(currentPrinter);
        //Check if current printer is the selected option
        if (currentPrinter.equals(selectedPrinter)){
            holder.selectedImg.setVisibility(View.VISIBLE);
        }else{
            holder.selectedImg.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount(){
        return printer_list.size();
    }
}
