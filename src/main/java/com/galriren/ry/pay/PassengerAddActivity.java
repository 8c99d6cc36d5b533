/*
 * Saves a new passenger from three text fields into the PassengerDao store and returns RESULT_OK
 * to the caller. PassengerListActivity reloads its list from the store on any return.
 */
package com.galriren.ry.pay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galriren.ry.pay.beans.PassengerBean;
import com.galriren.ry.pay.db.PassengerDao;

public class PassengerAddActivity extends BaseActivity {
	private PassengerDao passengerDao;
	private EditText nameInput;
	private EditText idNoInput;
	private EditText phoneInput;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passenger_add);
		passengerDao = new PassengerDao(this);
		nameInput = (EditText) findViewById(R.id.et_passenger_add_name);
		idNoInput = (EditText) findViewById(R.id.et_passenger_add_id_no);
		phoneInput = (EditText) findViewById(R.id.et_passenger_add_phone);
		// Saving needs every field to be longer than one character, counted before trimming, so
		// two spaces pass. If a field is too short, the click does nothing and shows no message.
		findViewById(R.id.btn_passenger_add_save).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//验证
				if(nameInput.getText().length()>1&&idNoInput.getText().length()>1&&phoneInput.getText().length()>1){
					PassengerBean bean = new PassengerBean();
					// The name goes to setIdNumber, the ID field to setPhone and the phone field
					// to setPassengerType. confirmSelection in PassengerListActivity builds beans
					// with the same pairing.
					bean.setIdNumber(nameInput.getText().toString().trim());
					bean.setPhone(idNoInput.getText().toString().trim());
					bean.setPassengerType(phoneInput.getText().toString().trim());
					// The DAO is opened only around the write and closed right after.
					passengerDao.open();
					passengerDao.addPassenger(bean);
					passengerDao.getPassengers();
					passengerDao.close();
					Intent intent = new Intent();
					PassengerAddActivity.this.setResult(RESULT_OK,intent);
					PassengerAddActivity.this.finish();
				}
			}
		});
		
	}

}
