/*
 * Lets the user choose between two invoice options and, for the second one, type a name. Saving
 * sends the choice as an InvoiceSelect event on the default EventBus and closes the screen. The
 * two checkboxes act as a pair of radio buttons, because each one's listener sets the other to the
 * opposite state.
 */
package com.ralravik.goods.activity;

import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralravik.R;
import com.ralravik.main.BaseActivity;
import com.ralravik.model.InvoiceSelect;

import de.greenrobot.event.EventBus;

/**
 * 发票信息界面
 */
public class InvoiceActivity extends BaseActivity {
    private ImageView back;
    private CheckBox checkbox1;
    private CheckBox checkbox2;
    private EditText inputinv;
    private Button inv_save;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_invoice);
        back = (ImageView) findViewById(R.id.back);
        checkbox1 = (CheckBox) findViewById(R.id.checkbox1);
        checkbox2 = (CheckBox) findViewById(R.id.checkbox2);
        inputinv = (EditText) findViewById(R.id.inputinv);
        // The field starts with input type TYPE_NULL, so typing is blocked until the second
        // checkbox is checked.
        inputinv.setInputType(InputType.TYPE_NULL );
        inv_save = (Button) findViewById(R.id.inv_save);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void setListenr() {
        back.setOnClickListener(this);
        inv_save.setOnClickListener(this);
        checkbox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkbox1.setChecked(isChecked);
                // Setting the other box fires that box's listener, which sets this box to the
                // value it already has. Because setChecked then changes nothing, the chain stops
                // after one round.
                checkbox2.setChecked(!isChecked);

                // Only becoming checked changes the input type; unchecking leaves that to the
                // other box's listener, which fires at the same time.
                if (isChecked) {
                     inputinv.setInputType(InputType.TYPE_NULL );
                }
            }
        });

        checkbox2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkbox2.setChecked(isChecked);
                checkbox1.setChecked(!isChecked);

                if (isChecked) {
                    // Once the first box is checked again the field goes back to TYPE_NULL, but
                    // any text already typed stays in it.
                    inputinv.setInputType(InputType.TYPE_CLASS_TEXT);
                }

            }
        });
    }

    @Override
    protected void processClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();

                break;
            case R.id.inv_save:
                save();
                break;
        }
    }


    private void save() {
        String name = inputinv.getText().toString().trim();
        InvoiceSelect invoiceSelect = new InvoiceSelect();
        // Type 0 sends an empty name whatever was typed; type 1 sends the trimmed text, which may
        // also be empty.
        if (checkbox1.isChecked()) {

            invoiceSelect.type = 0;
            invoiceSelect.name = "";

        } else {
            invoiceSelect.type = 1;
            invoiceSelect.name = name;
        }

        // The choice is returned only through this event, and finish() runs right after it is
        // posted.
        EventBus.getDefault().post(invoiceSelect);
        finish();
    }
}
