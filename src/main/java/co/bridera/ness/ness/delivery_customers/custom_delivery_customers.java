/*
 * Shows a form for entering a delivery order by hand. It has fields for the customer's name,
 * number and address, the business name and address, the order total and the items, plus yes/no
 * buttons and cash/card payment buttons. onCreate looks up each of these views by id and keeps it
 * in a field. The five public methods that take one View have the signature Android requires for
 * handlers named in a layout's onClick attribute.
 */
package co.bridera.ness.ness.delivery_customers;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.R;

public class custom_delivery_customers extends AppCompatActivity {
    /**
     * The yes/no pair and the two payment buttons, each bound in onCreate.
     */
    Button yes_button;
    Button no_button;
    Button cash_button;
    Button credit_button;

    /**
     * The form inputs. Each is bound to its layout id in onCreate and stays null until it runs.
     */
    EditText customer_name_edittext;
    EditText customer_number_edittext;
    EditText customer_address_edittext;
    EditText business_name_edittext;
    EditText business_address_edittext;
    EditText order_total_edittext;
    EditText order_items_edittext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_delivery_customers);
        
        customer_name_edittext = (EditText)findViewById(R.id.c_name);
        customer_number_edittext = (EditText)findViewById(R.id.c_number);
        customer_address_edittext = (EditText)findViewById(R.id.c_address);
        business_name_edittext = (EditText)findViewById(R.id.b_name);
        business_address_edittext = (EditText)findViewById(R.id.b_address);
        order_total_edittext = (EditText)findViewById(R.id.o_total);
        order_items_edittext = (EditText)findViewById(R.id.o_items);

        yes_button = (Button)findViewById(R.id.partner_yes);
        no_button = (Button)findViewById(R.id.partner_no);
        cash_button = (Button)findViewById(R.id.pay_cash);
        credit_button = (Button)findViewById(R.id.pay_card);

    }
    
    /**
     * The tapped View is passed in, as Android requires for a method named in a layout's onClick
     * attribute.
     */
    public void save_custom(View view){
        
    }

    public void p_yes(View view){

    }

    public void p_no(View view){

    }

    public void cash_yes(View view){

    }

    public void credit_yes(View view){

    }
}
