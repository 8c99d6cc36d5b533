/*
 * Shows a QR code whose content is the user's mobile number. After an amount is chosen in
 * SetFuKuanTxamtActivity, it rebuilds the code as the mobile number followed by that amount. ZXing
 * encodes the text into a bit matrix, createQrBitmap turns the matrix into a bitmap, and
 * showQrCode sets it as the background of a TextView.
 */
package com.galriren.ry.pay.activitys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.galriren.ry.pay.BaseActivity;
import com.galriren.ry.pay.R;
import com.galriren.pay.net.AppContext;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * 付款码的展示，可设置金额，生成相应的二维码
 */
public class FuKuanMaActivity extends BaseActivity implements OnClickListener {

	private TextView qrView;
	private TextView amountView;

	private String merchantId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fu_kuan_ma);
		initViews();

		// Kept in a field because onActivityResult prefixes the chosen amount with it.
		merchantId = ((AppContext) getApplication()).getUserMobile();
		showQrCode(merchantId);

	}

	private void initViews() {
		findViewById(R.id.fkm_tv_back).setOnClickListener(this);
		findViewById(R.id.fkm_tv_set_txamt).setOnClickListener(this);
		amountView = (TextView) findViewById(R.id.fkm_tv_txamt);
		qrView = (TextView) findViewById(R.id.fkm_tv_pic);
	}

	@Override
	public void onClick(View v) {
		int viewid = v.getId();
		if (viewid == R.id.fkm_tv_back) {
			finish();
		} else if (viewid == R.id.fkm_tv_set_txamt) {

			Intent intent = new Intent(this, SetFuKuanTxamtActivity.class);
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the one used in onClick; cancelled or other results leave the
		// current code on screen.
		if (Activity.RESULT_OK == resultCode && 1 == requestCode) {
			String txamt = data.getStringExtra("txamt");
			amountView.setText("\u91d1\u989d\uff1a" + txamt + "\u5143");
			// Content is plain concatenation with no separator; for example, mobile "123" and
			// amount "50" give "12350".
			showQrCode(merchantId + txamt);
		}
	}

	private void showQrCode(String content) {
		try {
			Bitmap qrcode = createQrBitmap(content);
			BitmapDrawable bmpDrawable = new BitmapDrawable(qrcode);
			qrView.setBackgroundDrawable(bmpDrawable);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据内容生成二维码图像
	 */
	private Bitmap createQrBitmap(String content) throws WriterException {

		// Only dark modules are written; the other array entries stay 0, which in ARGB_8888 is
		// fully transparent, so the view behind shows through.
		final int BLACK = 0xFF000000;
		final int WIDTH = 400;
		final int HEIGHT = 400;

		MultiFormatWriter writer = new MultiFormatWriter();

		BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE,
				WIDTH, HEIGHT);

		// Size is read back from the matrix rather than taken from the requested 400 by 400, so
		// the pixel array always matches what encode produced.
		int width = bitMatrix.getWidth();
		int height = bitMatrix.getHeight();

		int[] pixels = new int[width * height];
		// 逐行扫描矩阵，把黑色模块写入像素数组
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (bitMatrix.get(x, y)) {
					// Row-major index y * width + x matches the stride of width used in setPixels
					// below.
					pixels[y * width + x] = BLACK;
				} 
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		// 通过像素数组生成bitmap
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

}
