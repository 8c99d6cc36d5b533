/*
 * Works as a picker started for a result. onCreate fills the list from the intent extra and sets
 * RESULT_CANCELED first, so RESULT_OK is reached only by a tap, which returns one address. The
 * none flag is fixed when the list is built and tells the tap handler whether the rows are device
 * rows or the single placeholder row. Tapping the placeholder therefore returns the literal
 * "no_devices" instead of parsing the placeholder text.
 */
package com.galriren.ry.pay.mobilepos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galriren.ry.pay.R;

import java.util.ArrayList;

/**
 * Lists the readers the QPOS service is connected to ("name\naddress" rows in the "list" of the
 * "bundle" extra) and returns the tapped one's address under disconnectAddressKey, or "no_devices"
 * when there is none, so that the caller disconnects it. Like DeviceListActivity beside it.
 */
public class ConnectedDeviceListActivity extends Activity {
    /**
     * Callers read the returned address from the result intent under this key.
     */
    public static String disconnectAddressKey = "disconnect_address";
    private ArrayAdapter<CharSequence> listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // Back without a tap reports a cancel.
        setResult(Activity.RESULT_CANCELED);
        TextView title = (TextView) findViewById(R.id.title_paired_devices);
        title.setText(R.string.connected_devices);
        title.setVisibility(View.VISIBLE);

        listAdapter = new ArrayAdapter<CharSequence>(this, R.layout.device_name);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        // A missing bundle or a missing list is treated like an empty list.
        ArrayList<CharSequence> devices = bundle == null ? null : bundle.getCharSequenceArrayList("list");
        final boolean none = devices == null || devices.isEmpty();
        if (none) {
            listAdapter.add(getString(R.string.no_connected_device));
        } else {
            listAdapter.addAll(devices);
        }
        ListView listView = (ListView) findViewById(R.id.paired_devices);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String address = "no_devices";
                if (!none) {
                    // Each row is "name\naddress".
                    String row = listAdapter.getItem(position).toString();
                    // Taking the text after the last line break yields the address even if the
                    // name itself contains a break: "Reader\n00:11:22:33:44:55" gives
                    // "00:11:22:33:44:55". A row with no break is returned whole, because
                    // lastIndexOf gives -1 and substring(0) keeps everything.
                    address = row.substring(row.lastIndexOf('\n') + 1);
                }
                Intent intent = new Intent();
                intent.putExtra(disconnectAddressKey, address);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
