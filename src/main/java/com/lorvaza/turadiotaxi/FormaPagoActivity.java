/*
 * Lets the user pick one of three payment options, shown as radio buttons with group indexes 0, 1
 * and 2, and returns the choice to the caller. CargarExtras parses a FormaPago from the JSON
 * extra. OrdenarFormasPago then checks the button for the stored index and, for index 1, shows
 * only the cost-center spinner and the text fields that the FormaPago settings call for. Radio and
 * spinner changes are written straight into the shared formaPago. The save button copies in the
 * three text fields, serializes formaPago to JSON and returns it with RESULT_OK before finishing.
 */
package com.lorvaza.turadiotaxi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvaza.ubicacion.FormaPago;

public class FormaPagoActivity extends AppCompatActivity {

    /**
     * Intent extra key whose JSON value is handed to FormaPago.parseJSON.
     */
    public static final String EXTRA_PARAM_FORMAPAGO = "com.lorvaza.remisjet.nuevoviaje.FORMAPAGO";


    private RadioButton rbFormaPagoEfectivo, rbFormaPagoCtaCte, rbFormaPagoTarjeta;
    private RadioGroup rgFormaPago;
    private Button btnFormaPagoGuardar;
    private EditText txtCtaCteCampo1, txtCtaCteCampo2, txtCtaCteCampo3;
    private TextView lblCtaCteCampo1, lblCtaCteCampo2, lblCtaCteCampo3;
    private TableLayout tblCtaCte;
    private TableRow rowCCostos, rowCtaCteCampo1, rowCtaCteCampo2, rowCtaCteCampo3;
    private Spinner spCCostos;
    private ArrayAdapter<String> comboAdapter;
    /**
     * Holds the selection and the account settings; it is created in onCreate before any listener
     * or CargarExtras uses it.
     */
    private FormaPago formaPago;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forma_pago);

        if (formaPago == null) formaPago = new FormaPago();

        EnlazarComponentes();
        CargarExtras();
    }

    private void EnlazarComponentes() {
        rgFormaPago = (RadioGroup) findViewById(R.id.rgFormaPago);
        // The child index within the group is stored, not the view id, so the order of the radio
        // buttons in the layout defines the codes 0, 1 and 2 read by OrdenarFormasPago. When
        // OrdenarFormasPago checks a button that is already checked, this listener does not fire
        // again.
        rgFormaPago.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                formaPago.setFormaPago(rgFormaPago.indexOfChild(findViewById(checkedId)));
                OrdenarFormasPago();
            }
        });

        rbFormaPagoEfectivo = (RadioButton) findViewById(R.id.rbFormaPagoEfectivo);
        rbFormaPagoCtaCte = (RadioButton) findViewById(R.id.rbFormaPagoCtaCte);
        rbFormaPagoTarjeta = (RadioButton) findViewById(R.id.rbFormaPagoTarjeta);

        btnFormaPagoGuardar = (Button) findViewById(R.id.btnFormaPagoGuardar);
        btnFormaPagoGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text fields are copied only on save, and all three are copied even when
                // their rows are hidden, so a hidden field sends whatever it holds.
                formaPago.setCtactecampo1(txtCtaCteCampo1.getText().toString());
                formaPago.setCtactecampo2(txtCtaCteCampo2.getText().toString());
                formaPago.setCtactecampo3(txtCtaCteCampo3.getText().toString());

                Intent intent = new Intent();
                // The caller gets the serialized payment choice under the "formapago" extra.
                intent.setAction("com.ventana1.remisjet.INTENT.FORMAPAGO");
                intent.putExtra("formapago", formaPago.toJson());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        tblCtaCte = (TableLayout) findViewById(R.id.tblCtaCte);

        rowCCostos = (TableRow) findViewById(R.id.rowCCostos);
        rowCtaCteCampo1 = (TableRow) findViewById(R.id.rowCtaCteCampo1);
        rowCtaCteCampo2 = (TableRow) findViewById(R.id.rowCtaCteCampo2);
        rowCtaCteCampo3 = (TableRow) findViewById(R.id.rowCtaCteCampo3);

        spCCostos = (Spinner) findViewById(R.id.spCCostos);
        spCCostos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position indexes the same list the adapter was built from, so
                // position i maps to list item i.
                int itemSelect = parent.getSelectedItemPosition();
                formaPago.setCentroCostos(formaPago.getListaCentrosCostos().get(itemSelect));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        lblCtaCteCampo1 = (TextView) findViewById(R.id.lblCtaCteCampo1);
        lblCtaCteCampo2 = (TextView) findViewById(R.id.lblCtaCteCampo2);
        lblCtaCteCampo3 = (TextView) findViewById(R.id.lblCtaCteCampo3);

        txtCtaCteCampo1 = (EditText) findViewById(R.id.txtCtaCteCampo1);
        txtCtaCteCampo2 = (EditText) findViewById(R.id.txtCtaCteCampo2);
        txtCtaCteCampo3 = (EditText) findViewById(R.id.txtCtaCteCampo3);
    }

    /**
     * Loads the payment state from the extra, then brings the radio buttons and the account table
     * in line with it.
     */
    private void CargarExtras() {
        String param = getIntent().getStringExtra(FormaPagoActivity.EXTRA_PARAM_FORMAPAGO);
        formaPago.parseJSON(param);
        OrdenarFormasPago();
    }

    /**
     * Enables the index-1 button only when isTieneCtaCte is true and hides the account table. It
     * then checks the button for the stored index. Only index 1 shows the table again, through
     * CargarCtaCte. Any index other than 0, 1 or 2 checks nothing.
     */
    private void OrdenarFormasPago() {
        rbFormaPagoCtaCte.setEnabled(formaPago.isTieneCtaCte());

        tblCtaCte.setVisibility(View.GONE);
        switch (formaPago.getFormaPago()) {
            case 0:
                rbFormaPagoEfectivo.setChecked(true);
                break;
            case 1:
                rbFormaPagoCtaCte.setChecked(true);
                CargarCtaCte();
                break;
            case 2:
                rbFormaPagoTarjeta.setChecked(true);
                break;
        }
    }

    private void CargarCtaCte() {
        tblCtaCte.setVisibility(View.VISIBLE);

        // All rows are hidden first, so each call shows only the rows that the current settings
        // require.
        rowCCostos.setVisibility(View.GONE);
        rowCtaCteCampo1.setVisibility(View.GONE);
        rowCtaCteCampo2.setVisibility(View.GONE);
        rowCtaCteCampo3.setVisibility(View.GONE);

        if (formaPago.isCentrocostosRequiere()) {
            rowCCostos.setVisibility(View.VISIBLE);
            // A new adapter moves the spinner back to the first item, so the saved cost center is
            // selected again before the listener stores the selection.
            comboAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, formaPago.getListaCentrosCostos());
            spCCostos.setAdapter(comboAdapter);
            spCCostos.setSelection(Math.max(0, formaPago.getListaCentrosCostos().indexOf(formaPago.getCentroCostos())));
        }

        // A field row appears only when its legend is non-empty. For example, an empty second
        // legend keeps row 2 hidden while rows 1 and 3 can still show.
        if (formaPago.getCtactecampo1Leyenda().length() > 0) {
            rowCtaCteCampo1.setVisibility(View.VISIBLE);
            lblCtaCteCampo1.setText(formaPago.getCtactecampo1Leyenda());
        }
        if (formaPago.getCtactecampo2Leyenda().length() > 0) {
            rowCtaCteCampo2.setVisibility(View.VISIBLE);
            lblCtaCteCampo2.setText(formaPago.getCtactecampo2Leyenda());
        }
        if (formaPago.getCtactecampo3Leyenda().length() > 0) {
            rowCtaCteCampo3.setVisibility(View.VISIBLE);
            lblCtaCteCampo3.setText(formaPago.getCtactecampo3Leyenda());
        }


    }

}
