/*
 * Shows a two-column grid of card-reader models that the server returns for the logged-in user,
 * and opens the matching binding screen when a cell is tapped. onCreate starts QueryPosTypesTask
 * with the user's phone, and its background step posts request 800806. On the UI thread,
 * handleQueryResult turns the GRP field into posTypes, then buildGrid calls buildItems to make
 * each record a cell with a title, an icon and its ENM_DAT_OPT code. A tap reads that code back
 * from gridItems, and openPosScreen maps it to an activity and the extras it expects. onClick
 * handles the back view and a set of reader buttons by view id.
 */
package com.galriren.ry.pay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.galriren.ry.pay.adapter.GridItemAdapter2;
import com.galriren.ry.pay.beans.EmvCardInfo;
import com.galriren.ry.pay.beans.OrderBean;
import com.galriren.ry.pay.mobilepos.BBPOSBlueActivity;
import com.galriren.ry.pay.mobilepos.BBPOSBlueToothActivity;
import com.galriren.ry.pay.mobilepos.I21BluetoothActivity;
import com.galriren.ry.pay.mobilepos.LiandiActivity;
import com.galriren.ry.pay.mobilepos.POS08Activity;
import com.galriren.ry.pay.mobilepos.PayByAiShuaRadioActivtiy;
import com.galriren.ry.pay.mobilepos.PayByEmvCardActivity;
import com.galriren.ry.pay.mobilepos.Pos06Activity;
import com.galriren.ry.pay.mobilepos.Pos07Activity;
import com.galriren.ry.pay.mobilepos.PosL02Activity;
import com.galriren.ry.pay.mobilepos.PosL09Activity;
import com.galriren.ry.pay.mobilepos.PosX07Activity;
import com.galriren.ry.pay.mobilepos.PosX0A;
import com.galriren.ry.pay.mobilepos.QPOSBluetoothActivity;
import com.galriren.ry.pay.mobilepos.dc.DCTransSwiperActivity;
import com.galriren.pay.net.AppContext;
import com.galriren.pay.net.NetCommunicate;
import com.galriren.ry.pay.util.RequestBuilder;
import com.galriren.ry.pay.util.StringUtil;
import com.galriren.ry.pay.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobilePosType extends BaseActivity implements View.OnClickListener {
    /**
     * Raw server records; ENM_DAT_OPT and ENM_RMK are the only keys read from each one. It stays
     * null until handleQueryResult assigns it, so buildItems can only run after the query result
     * has arrived.
     */
    private List<Map<String, Object>> posTypes;
    private GridView gridView;
    /**
     * Cells handed to the grid adapter, each with the keys title, ENM_DAT_OPT and drawableid. The
     * item click listener looks up positions in this list, so its order must match what the
     * adapter was given.
     */
    private List<Map<String, Object>> gridItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test);
        // The user's phone from the application object is the query's only parameter. The request
        // runs off the main thread, and the grid is built only when the result arrives, so the
        // screen shows no cells until then.
        String usrmp = ((AppContext) getApplication()).getUserPhone();
        QueryPosTypesTask task = new QueryPosTypesTask();
        task.execute(new String[]{usrmp});
        // Only the back view is wired to this activity's onClick here; grid taps go through the
        // item listener set in buildGrid.
        findViewById(R.id.back).setOnClickListener(this);
    }

    /**
     * Must run on the UI thread after posTypes is set. It rebuilds gridItems, binds them to the
     * GridView through an adapter given 180dp converted to pixels, and installs the tap handler.
     */
    private void buildGrid() {
        buildItems();
        GridItemAdapter2 gridItemAdapter = new GridItemAdapter2(this, gridItems, ViewUtils.dpToPx(this, 180.0F));
        gridView = (GridView) findViewById(R.id.main_grid_view);
        gridView.setAdapter(gridItemAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bound check skips positions outside the list. A padding cell passes it with
                // an empty code, which reaches the final else in openPosScreen and shows the
                // unsupported-model toast.
                if (position < gridItems.size()) {
                    String enmDatOpt = gridItems.get(position).get("ENM_DAT_OPT").toString();
                    openPosScreen(enmDatOpt);
                }
            }
        });
    }

    /**
     * Maps a model code to its binding activity, and the target decides the extras. 03, 05 and L01
     * get a BRUSH_INTENT string. 06, L04 and X05 get an orderInfo OrderBean with the binding order
     * type; 07 adds BRUSH_INTENT and 08 adds a tratyp extra. L02, L08, X08, L09, X04, X0A and X07
     * also put the same code as tratyp on an EmvCardInfo inside orderInfo. P84 uses the activity's
     * own extra key.
     */
    private void openPosScreen(String enmDatOpt) {
        if ("03".equals(enmDatOpt)) {
            Intent intent = new Intent(this, PayByEmvCardActivity.class);
            intent.putExtra("BRUSH_INTENT", "绑定刷卡头");
            startActivity(intent);
        } else if ("05".equals(enmDatOpt)) {
            Intent intent = new Intent(this, PayByAiShuaRadioActivtiy.class);
            intent.putExtra("BRUSH_INTENT", "绑定刷卡头");
            startActivity(intent);
        } else if ("06".equals(enmDatOpt)) {
            Intent intent = new Intent(this, Pos06Activity.class);
            OrderBean orderInfo = new OrderBean();
            orderInfo.setOrderType("绑定刷卡器");
            intent.putExtra("orderInfo", orderInfo);
            startActivity(intent);
        } else if ("07".equals(enmDatOpt)) {
            Intent intent = new Intent(this, Pos07Activity.class);
            intent.putExtra("BRUSH_INTENT", "绑定刷卡器");
            OrderBean orderInfo = new OrderBean();
            orderInfo.setOrderType("绑定刷卡器");
            intent.putExtra("orderInfo", orderInfo);
            startActivity(intent);
        } else if ("08".equals(enmDatOpt)) {
            Intent intent = new Intent(this, POS08Activity.class);
            OrderBean orderInfo = new OrderBean();
            orderInfo.setOrderType("绑定刷卡器");
            intent.putExtra("orderInfo", orderInfo);
            // 08 passes its code as a separate tratyp extra instead of through an EmvCardInfo.
            intent.putExtra("tratyp", "08");
            startActivity(intent);
        } else if ("L01".equals(enmDatOpt)) {
            Intent intent = new Intent(this, BluetoothActivity.class);
            intent.putExtra("BRUSH_INTENT", "绑定刷卡头");
            startActivity(intent);
        } else if ("L02".equals(enmDatOpt)) {
            Intent intent = new Intent(this, PosL02Activity.class);
            OrderBean orderInfo = new OrderBean();
            orderInfo.setOrderType("绑定刷卡器");
            EmvCardInfo emvCardInfo = new EmvCardInfo();
            emvCardInfo.setTratyp("L02");
            orderInfo.setEmvCardInfo(emvCardInfo);
            intent.putExtra("orderInfo", orderInfo);
            startActivity(intent);
        } else if ("L03".equals(enmDatOpt)) {
            // L03 has an explicit branch but gives the same toast as an unknown code.
            Toast.makeText(this, "暂不支持的刷卡器型号", Toast.LENGTH_SHORT).show();
        } else if ("L04".equals(enmDatOpt)) {
            Intent intent = new Intent(this, BBPOSBlueToothActivity.class);
            OrderBean orderInfo = new OrderBean();
            orderInfo.setOrderType("绑定刷卡器");
            intent.putExtra("orderInfo", orderInfo);
            startActivity(intent);
        }else if("L08".equals(enmDatOpt)){
            // L08 and X08 open the same activity, and the tratyp set on EmvCardInfo is the only
            // value that tells them apart.
            Intent intent = new Intent(this, QPOSBluetoothActivity.class);
            OrderBean orderInfo = new OrderBean();
            orderInfo.setOrderType("绑定刷卡器");
            EmvCardInfo emvCardInfo = new EmvCardInfo();
            emvCardInfo.setTratyp("L08");
            orderInfo.setEmvCardInfo(emvCardInfo);
            intent.putExtra("orderInfo", orderInfo);
            startActivity(intent);
        }else if("X05".equals(enmDatOpt)){
            Intent intent = new Intent(this, I21BluetoothActivity.class);
            OrderBean orderInfo = new OrderBean();
            orderInfo.setOrderType("绑定刷卡器");
            intent.putExtra("orderInfo", orderInfo);
            startActivity(intent);
        }else if("X08".equals(enmDatOpt)){
            Intent intent = new Intent(this, QPOSBluetoothActivity.class);
            OrderBean orderInfo = new OrderBean();
            orderInfo.setOrderType("绑定刷卡器");
            EmvCardInfo emvCardInfo = new EmvCardInfo();
            emvCardInfo.setTratyp("X08");
            orderInfo.setEmvCardInfo(emvCardInfo);
            intent.putExtra("orderInfo", orderInfo);
            startActivity(intent);
        }else if("L09".equals(enmDatOpt)){
            Intent intent = new Intent(this, PosL09Activity.class);
            OrderBean orderInfo = new OrderBean();
            orderInfo.setOrderType("绑定刷卡器");
            EmvCardInfo emvCardInfo = new EmvCardInfo();
            emvCardInfo.setTratyp("L09");
            orderInfo.setEmvCardInfo(emvCardInfo);
            intent.putExtra("orderInfo", orderInfo);
            startActivity(intent);
        }else if("X04".equals(enmDatOpt)){
            // Server X04 cells and the fixed M198 cell both carry X04, so both arrive here and get
            // identical extras.
            Intent intent = new Intent(this, BBPOSBlueActivity.class);
            OrderBean orderInfo = new OrderBean();
            orderInfo.setOrderType("绑定刷卡器");
            EmvCardInfo emvCardInfo = new EmvCardInfo();
            emvCardInfo.setTratyp("X04");
            orderInfo.setEmvCardInfo(emvCardInfo);
            intent.putExtra("orderInfo", orderInfo);
            startActivity(intent);
        }else if("X0A".equals(enmDatOpt)){
            Intent intent = new Intent(this, PosX0A.class);
            OrderBean orderInfo = new OrderBean();
            orderInfo.setOrderType("绑定刷卡器");
            EmvCardInfo emvCardInfo = new EmvCardInfo();
            emvCardInfo.setTratyp("X0A");
            orderInfo.setEmvCardInfo(emvCardInfo);
            intent.putExtra("orderInfo", orderInfo);
            startActivity(intent);
        }else if("X07".equals(enmDatOpt)){
            Intent intent = new Intent(this, PosX07Activity.class);
            OrderBean orderInfo = new OrderBean();
            orderInfo.setOrderType("绑定刷卡器");
            EmvCardInfo emvCardInfo = new EmvCardInfo();
            emvCardInfo.setTratyp("X07");
            orderInfo.setEmvCardInfo(emvCardInfo);
            intent.putExtra("orderInfo", orderInfo);
            startActivity(intent);
        }else if("P84".equals(enmDatOpt)){
            Intent intent = new Intent(this, DCTransSwiperActivity.class);
            intent.putExtra(DCTransSwiperActivity.BIND_SWIPER_EXTRA, "绑定刷卡器");
            startActivity(intent);
        } else {
            Toast.makeText(this, "暂不支持的刷卡器型号", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts each posTypes record into a cell in server order. The title comes from ENM_RMK,
     * with null mapped to empty. The raw code is stored unchanged for the click handler.
     */
    private void buildItems() {
        gridItems = new ArrayList<>();
        for (int i = 0; i < posTypes.size(); i++) {
            Map<String, Object> posType = posTypes.get(i);
            Map<String, Object> item = new HashMap<>();
            item.put("title", StringUtil.nullToEmpty(posType.get("ENM_RMK")));
            item.put("ENM_DAT_OPT", posType.get("ENM_DAT_OPT"));
            // String concatenation turns a null code into the text "null", which matches no branch
            // and gets the blank icon.
            String enmDatOpt = "" + posType.get("ENM_DAT_OPT");
            // Picks the icon for each known code. 02, L03 and unknown codes get the blank
            // background, and 03 and 04 share one image.
            if ("02".equals(enmDatOpt)) {
                item.put("drawableid", R.drawable.white_bg);
            } else if ("03".equals(enmDatOpt)) {
                item.put("drawableid", R.drawable.pos04);
            } else if ("04".equals(enmDatOpt)) {
                item.put("drawableid", R.drawable.pos04);
            } else if ("05".equals(enmDatOpt)) {
                item.put("drawableid", R.drawable.pos05);
            } else if ("06".equals(enmDatOpt)) {
                item.put("drawableid", R.drawable.pos06);
            } else if ("07".equals(enmDatOpt)) {
                item.put("drawableid", R.drawable.pos07);
            } else if ("08".equals(enmDatOpt)) {
                item.put("drawableid", R.drawable.pos08);
            } else if ("L01".equals(enmDatOpt)) {
                item.put("drawableid", R.drawable.posl01);
            } else if ("L02".equals(enmDatOpt)) {
                item.put("drawableid", R.drawable.posl02);
            } else if ("L03".equals(enmDatOpt)) {
                item.put("drawableid", R.drawable.white_bg);
            } else if ("L04".equals(enmDatOpt)) {
                item.put("drawableid", R.drawable.posl04);
            }else if("L08".equals(enmDatOpt)){
                item.put("drawableid", R.drawable.l08);
            }else if("X05".equals(enmDatOpt)){
                item.put("drawableid", R.drawable.x05);
            }else if("X08".equals(enmDatOpt)){
                item.put("drawableid", R.drawable.x08);
            }else if("L09".equals(enmDatOpt)){
                item.put("drawableid", R.drawable.posl09);
            }else if("X04".equals(enmDatOpt)){
                item.put("drawableid", R.drawable.posx04);
            }else if("X0A".equals(enmDatOpt)){
                item.put("drawableid", R.drawable.posx0a);
            }else if("X07".equals(enmDatOpt)){
                item.put("drawableid", R.drawable.posx07);
            }else if("P84".equals(enmDatOpt)){
                item.put("drawableid", R.drawable.dcp84jiju);
            } else {
                item.put("drawableid", R.drawable.white_bg);
            }
            gridItems.add(item);
        }

        // 固定追加 M198 入口
        Map<String, Object> mItem = new HashMap<>();
        // Added after the server records whatever the server returned. It reuses code X04, so a
        // tap opens the same screen as a server X04 cell, but with its own icon and title.
        mItem.put("drawableid", R.drawable.posx04m198);
        mItem.put("ENM_DAT_OPT", "X04");
        mItem.put("title", "BBPOS无键盘蓝牙M198");
        gridItems.add(mItem);

        // 补齐为偶数个，填满两列
        if (gridItems.size() % 2 != 0) {
            // Example: three server records plus the M198 cell make four cells, so nothing is
            // added. Four records make five, so this adds a sixth blank cell with an empty code.
            Map<String, Object> empty = new HashMap<>();
            empty.put("title", "");
            empty.put("ENM_DAT_OPT", "");
            empty.put("drawableid", R.drawable.white_bg);
            gridItems.add(empty);
        }
    }

    /**
     * Each id gets its own if instead of else-if, but a view has a single id, so at most one
     * branch acts per click. mpt_btn_lian_di opens LiandiActivity, which no grid code reaches, and
     * mpt_btn_lian_di_bt only shows a toast.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.mpt_btn_bbpos) {
            Intent intent = new Intent(this, PayByEmvCardActivity.class);
            intent.putExtra("BRUSH_INTENT", "绑定刷卡头");
            startActivity(intent);
        }

        if (id == R.id.mpt_btn_ai_shua) {
            Intent intent = new Intent(this, PayByAiShuaRadioActivtiy.class);
            intent.putExtra("BRUSH_INTENT", "绑定刷卡头");
            startActivity(intent);
        }

        if (id == R.id.mpt_btn_new_land) {
            Intent intent = new Intent(this, Pos06Activity.class);
            OrderBean orderInfo = new OrderBean();
            orderInfo.setOrderType("绑定刷卡器");
            intent.putExtra("orderInfo", orderInfo);
            startActivity(intent);
        }

        if (id == R.id.mpt_btn_lian_di) {
            Intent intent = new Intent(this, LiandiActivity.class);
            intent.putExtra("BRUSH_INTENT", "绑定刷卡器");
            startActivity(intent);
        }

        if (id == R.id.mpt_btn_ai_shua_bt) {
            Intent intent = new Intent(this, BluetoothActivity.class);
            intent.putExtra("BRUSH_INTENT", "绑定刷卡头");
            startActivity(intent);
        }

        if (id == R.id.mpt_btn_bbpos_bt) {
            Intent intent = new Intent(this, BBPOSBlueToothActivity.class);
            OrderBean orderInfo = new OrderBean();
            orderInfo.setOrderType("绑定刷卡器");
            intent.putExtra("orderInfo", orderInfo);
            startActivity(intent);
        }

        if (id == R.id.mpt_btn_lian_di_bt) {
            Toast.makeText(this, "建设中，敬请期待！", Toast.LENGTH_SHORT).show();
        }

        if (id == R.id.back) {
            finish();
        }
    }

    /**
     * A raw AsyncTask, so parameters and result pass as Object and are cast. As an inner class it
     * writes posTypes and calls buildGrid on the enclosing activity from onPostExecute, which runs
     * on the UI thread.
     */
    class QueryPosTypesTask extends AsyncTask {
        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created and given its message here; nothing in the task shows or
            // dismisses it.
            progressDialog = new ProgressDialog(MobilePosType.this);
            progressDialog.setMessage("请稍后...");
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Object doInBackground(Object... params) {
            // The cast works because onCreate passed a String[] as the varargs array itself, so
            // params keeps that runtime type.
            return queryPosTypes((String[]) params);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(final Object res) {
            handleQueryResult((Map<String, Object>) res);
        }

        @SuppressWarnings("unchecked")
        protected Map<String, Object> queryPosTypes(String... params) {
            HashMap<String, Object> reqMap = new HashMap<String, Object>();
            // params[0] is the phone. The request code 800806 goes into the headers built by
            // RequestBuilder, and fetchDocumentMap's returned map, or null, goes straight to
            // handleQueryResult.
            reqMap.put("USRMP", params[0]);
            String reqHeads = RequestBuilder.build(MobilePosType.this, "800806");
            Map<String, Object> resMap = NetCommunicate.fetchDocumentMap(reqHeads, reqMap);

            return resMap;
        }

        @SuppressWarnings("unchecked")
        protected void handleQueryResult(Map<String, Object> resMap) {
            // A null response is reported as a poor network, and neither the grid nor the M198
            // cell is built.
            if (resMap != null) {
                // Only RSPCOD 000000 builds the grid. 099990 shows the session-expired dialog, and
                // any other code shows the server's RSPMSG.
                if ("000000".equals(resMap.get("RSPCOD"))) {
                    // Both GRP shapes end up as a list so buildItems can iterate the same way. A
                    // missing or other-typed GRP gives an empty list, which leaves a grid with
                    // only the M198 cell and its padding.
                    Object grp = resMap.get("GRP");
                    if (grp instanceof Map) {// 只有一条记录
                        posTypes = new ArrayList<Map<String, Object>>();
                        Map<String, Object> aGroup = (Map<String, Object>) grp;
                        posTypes.add(aGroup);
                    } else if (grp instanceof List) {// 多条记录
                        posTypes = (List<Map<String, Object>>) grp;
                    } else {
                        posTypes = new ArrayList<Map<String, Object>>();
                    }
                    buildGrid();
                } else if ("099990".equals(resMap.get("RSPCOD"))) {
                    showSessionExpiredDialog();
                } else {
                    Toast.makeText(MobilePosType.this, resMap.get("RSPMSG").toString(), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(MobilePosType.this, "网络信号差", Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(resMap);
        }
    }

}
