/*
 * Drives real-name, four-factor, personal-info and merchant verification against the gateway
 * State. Users and prior material are seeded with VerifyDriver's user, sentMaterial and
 * settlementCard helpers and with raw field puts. Each test reads AuthenticationActivity's status
 * text, follows its button to whichever screen that status selects, submits, and reopens the hub
 * to see the new status. openNext opens what the last action launched, so every step must come in
 * the order the screens start one another.
 */
package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.click;
import static com.galriren.ry.pay.AccountDriver.open;
import static com.galriren.ry.pay.AccountDriver.openNext;
import static com.galriren.ry.pay.AccountDriver.smsCode;
import static com.galriren.ry.pay.AccountDriver.startedNext;
import static com.galriren.ry.pay.AccountDriver.state;
import static com.galriren.ry.pay.AccountDriver.takePhoto;
import static com.galriren.ry.pay.AccountDriver.text;
import static com.galriren.ry.pay.AccountDriver.textIs;
import static com.galriren.ry.pay.AccountDriver.type;
import static com.galriren.ry.pay.AccountDriver.waitFor;
import static com.galriren.ry.pay.AccountDriver.waitForDialog;
import static com.galriren.ry.pay.AccountDriver.waitForToast;
import static com.galriren.ry.pay.AccountDriver.waitUntilFinishing;
import static com.galriren.ry.pay.VerifyDriver.CARD;
import static com.galriren.ry.pay.VerifyDriver.choose;
import static com.galriren.ry.pay.VerifyDriver.fillCard;
import static com.galriren.ry.pay.VerifyDriver.sentMaterial;
import static com.galriren.ry.pay.VerifyDriver.settlementCard;
import static com.galriren.ry.pay.VerifyDriver.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import com.galriren.ry.pay.activitys.RealnameAuthorizeActivity;
import com.galriren.ry.pay.activitys.vendor.VendorAuthorizeActivity;
import com.galriren.ry.pay.activitys.vendor.VendorPictureActivity;
import com.galriren.ry.pay.dialog.SlideDatePickDialog;

import java.util.Map;

import kankan.wheel.widget.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import gateway.State;

/** Real-name material, four-factor check, personal info and merchant material, reviewed by the gateway. */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest {

    /**
     * An ID number that the gateway refuses with the checksum toast in the refused-ID test.
     */
    private static final String BAD_ID = "110105194912310021";
    /** The test bank's card of 李四. */
    private static final String OTHER_CARD = "6228480012345678901";

    @Test
    public void realNameMaterialFromTheMenuPassesTheReview() throws Exception {
        // The value passed to user sets the account's starting status; with it, the hub reads as
        // unverified.
        user("0");
        MenuActivity menu = open(MenuActivity.class);
        click(menu, R.id.tv2);
        AuthenticationActivity hub = openNext(AuthenticationActivity.class);
        waitFor(textIs(hub, R.id.authentication_name, "用户身份资料未认证"));
        click(hub, R.id.btn_real_name_authentication);
        BankInforActivity form = openNext(BankInforActivity.class);
        // CARD.substring(1) drops the first digit, so the confirmation differs and the card form
        // refuses; retyping CARD as the confirmation lets it go on.
        fillCard(form, "工商银行", "北京市", CARD, CARD.substring(1));
        click(form, R.id.btn_bank_info_write_next_step);
        waitForToast("两次输入的借记卡号不同");
        type(form, R.id.et_bank_info_write_bank_num_again, CARD);
        click(form, R.id.btn_bank_info_write_next_step);

        RealNameAuthenticationActivity photos = openNext(RealNameAuthenticationActivity.class);
        waitFor(textIs(photos, R.id.btn_rnamecard_front, "身份证正面照片"));
        // Help opens a page whose "URL" extra is an inline data URL, not a remote page.
        click(photos, R.id.rna_tv_help);
        assertTrue(startedNext().getStringExtra("URL").startsWith("data:text/html"));
        // All six photo buttons get a photo before upload; the upload leads straight to a result
        // screen reporting the review passed.
        for (int id : new int[] {R.id.btn_idcard_back, R.id.btn_bank_back, R.id.btn_real_name_authentication_add_id_card_front,
            R.id.btn_real_name_authentication_add_id_card_side, R.id.btn_bank_front, R.id.btn_bank_side}) {
            takePhoto(photos, id);
        }
        click(photos, R.id.btn_real_name_authentication_upload);
        ShowMsgActivity result = openNext(ShowMsgActivity.class);
        assertEquals("实名认证审核通过", text(result, R.id.tv_show_msg_info));

        // A fresh hub reads the new status back from the gateway.
        hub = open(AuthenticationActivity.class);
        waitFor(textIs(hub, R.id.authentication_name, "用户身份资料审核已通过"));
    }

    @Test
    public void theFourFactorCheckLeadsOnToTheCardForm() throws Exception {
        State.User user = user("0");
        // FOUR_FACTOR_STATUS "0" makes the hub's button open the four-factor check instead of the
        // card form.
        user.fields.put("FOUR_FACTOR_STATUS", "0");
        AuthenticationActivity hub = open(AuthenticationActivity.class);
        waitFor(textIs(hub, R.id.authentication_name, "用户身份资料未认证"));
        click(hub, R.id.btn_real_name_authentication);
        RealnameAuthorizeActivity check = openNext(RealnameAuthorizeActivity.class);
        // The check screen shows the user's ID number already filled in.
        assertEquals(AccountDriver.ID_NUMBER, text(check, R.id.vtraderidentity));
        type(check, R.id.vtradercredit, CARD);
        type(check, R.id.vtradermobno, "13800000001");
        // A code must be requested first, and the empty code is refused; smsCode then reads the
        // code the gateway sent to that phone.
        click(check, R.id.vtrade_getsmscode);
        waitForToast("验证码已发送");
        click(check, R.id.vconfirmnext);
        waitForToast("短信验证码不正确");
        type(check, R.id.vtradersmscode, smsCode("13800000001"));
        click(check, R.id.vconfirmnext);
        // Passing the check opens the card form with "uploadAll" as its "message" extra.
        assertEquals("uploadAll", openNext(BankInforActivity.class).getIntent().getStringExtra("message"));

        // Afterwards the hub still reads unverified, but the same button now goes straight to the
        // card form, so the check is not asked for again.
        hub = open(AuthenticationActivity.class);
        waitFor(textIs(hub, R.id.authentication_name, "用户身份资料未认证"));
        click(hub, R.id.btn_real_name_authentication);
        openNext(BankInforActivity.class);
    }

    @Test
    public void aRefusedIdNumberIsMendedOnTheUserInfoForm() throws Exception {
        // Status "04" with a failure cause, plus earlier material sent with CARD, makes the hub
        // show the cause and route to the user-info form.
        State.User user = user("3");
        user.fields.put("USERNO", BAD_ID);
        user.fields.put("CUST_REG_STATUS", "04");
        user.fields.put("CERT_FAILCAUSE", "身份证号码校验位错误");
        sentMaterial(user, CARD, "102");
        AuthenticationActivity hub = open(AuthenticationActivity.class);
        waitFor(textIs(hub, R.id.authentication_name, "用户身份资料审核未通过,失败原因：身份证号码校验位错误"));
        click(hub, R.id.btn_real_name_authentication);
        ChangeUserInfoActivity change = openNext(ChangeUserInfoActivity.class);
        // The form is filled from the gateway with the refused ID number.
        waitFor(textIs(change, R.id.cui_et_id_no, BAD_ID));
        type(change, R.id.cui_et_user_email, "zhangsan@example.com");
        // Commit with the bad ID only toasts; the valid ID then gives the pass screen.
        click(change, R.id.cui_btn_commit);
        waitForToast("身份证号码校验码错误，不是合法的身份证号码");
        type(change, R.id.cui_et_id_no, AccountDriver.ID_NUMBER);
        click(change, R.id.cui_btn_commit);
        assertEquals("实名认证审核通过", text(openNext(ShowMsgActivity.class), R.id.tv_show_msg_info));

        hub = open(AuthenticationActivity.class);
        waitFor(textIs(hub, R.id.authentication_name, "用户身份资料审核已通过"));
    }

    @Test
    public void personalInfoIsSavedBeforeVerification() throws Exception {
        user("0");
        UserInfoActivity info = open(UserInfoActivity.class);
        waitFor(textIs(info, R.id.ui_tv_user_info_explain, "用户身份资料未认证"));
        // The first save has an empty name; a Latin name is refused because the name must be all
        // Chinese.
        click(info, R.id.btn_user_info_save);
        type(info, R.id.et_user_info_real_name, "Zhang San");
        click(info, R.id.btn_user_info_save);
        waitForToast("姓名必须全为中文");
        type(info, R.id.et_user_info_real_name, "张小三");
        click(info, R.id.btn_user_info_save);
        // The saved name comes back in a freshly opened screen, so it was stored and not just kept
        // on the form.
        assertEquals("个人信息保存成功", shadowOf(waitForDialog()).getMessage().toString());

        info = open(UserInfoActivity.class);
        waitFor(textIs(info, R.id.et_user_info_real_name, "张小三"));
    }

    @Test
    public void merchantMaterialWithLicenceDatesAndPhotosPasses() throws Exception {
        user("2");
        AuthenticationActivity hub = open(AuthenticationActivity.class);
        waitFor(textIs(hub, R.id.btn_vendor_authorize_msg, "商户资料未认证"));
        click(hub, R.id.btn_vendor_authorize);
        VendorAuthorizeActivity form = openNext(VendorAuthorizeActivity.class);
        type(form, R.id.vvendorname, "张三便利店");
        type(form, R.id.vvendorlicense, "110105000123456");
        // With neither year moved, the end date is not later than the start, which the form
        // refuses; moving the end five years on lets it pass.
        pickDate(form, R.id.vvendorlicense_applystart, 0);
        pickDate(form, R.id.vvendorlicense_applyexpired, 0);
        click(form, R.id.vconfirmnext);
        waitForToast("请重新选择注册号日期(结束日期不能比开始日期小)");
        pickDate(form, R.id.vvendorlicense_applyexpired, 5);
        click(form, R.id.vconfirmnext);

        VendorPictureActivity pictures = openNext(VendorPictureActivity.class);
        // The three licence photos are taken before confirming, which passes the review at once
        // and finishes the picture screen.
        for (int id : new int[] {R.id.vvendor_license_img, R.id.vvendor_license_imgb, R.id.vvendor_license_imgc}) {
            takePhoto(pictures, id);
        }
        click(pictures, R.id.vconfirmnext);
        waitForToast("商户审核通过");
        waitUntilFinishing(pictures);

        hub = open(AuthenticationActivity.class);
        waitFor(textIs(hub, R.id.btn_vendor_authorize_msg, "商户资料审核已通过"));
    }

    @Test
    public void aCardOfAnotherHolderIsSentAgainFromTheHub() throws Exception {
        State.User user = user("3");
        // Status "03" with a card-holder cause; the other card is both the earlier material and
        // the settlement card, so the form opens filled with it.
        user.fields.put("CUST_REG_STATUS", "03");
        user.fields.put("CERT_FAILCAUSE", "银行卡与持卡人不符");
        sentMaterial(user, OTHER_CARD, "103");
        settlementCard(user, OTHER_CARD, "103", "农业银行");
        AuthenticationActivity hub = open(AuthenticationActivity.class);
        waitFor(textIs(hub, R.id.authentication_name, "用户身份资料审核未通过,失败原因：银行卡与持卡人不符"));
        click(hub, R.id.btn_real_name_authentication);
        BankInforActivity form = openNext(BankInforActivity.class);
        assertEquals(OTHER_CARD, text(form, R.id.et_bank_info_write_bank_num));
        // Another bank and CARD typed twice go straight to the pass screen with no photo step,
        // since the earlier photos stay on record.
        choose(form, R.id.btn_bank_info_write_bank_name, "工商银行");
        type(form, R.id.et_bank_info_write_bank_num, CARD);
        type(form, R.id.et_bank_info_write_bank_num_again, CARD);
        click(form, R.id.btn_bank_info_write_next_step);
        assertEquals("实名认证审核通过", text(openNext(ShowMsgActivity.class), R.id.tv_show_msg_info));

        hub = open(AuthenticationActivity.class);
        waitFor(textIs(hub, R.id.authentication_name, "用户身份资料审核已通过"));
    }

    @Test
    public void aRefusedMerchantFormIsSentAgainAlone() throws Exception {
        State.User user = user("2");
        // The merchant status fields and three stored photo entries mean only the form is sent
        // again; the form itself finishes without the picture screen.
        user.fields.put("MER_STATUS", "3");
        user.fields.put("MER_APPLY_STATUS", "07");
        Map<String, String> material = state().newRecord("merchants", user);
        for (String photo : new String[] {"ARCHFLPH01", "ARCHFLPH02", "ARCHFLPH03"}) {
            material.put(photo, "320x240 1829 bytes");
        }
        AuthenticationActivity hub = open(AuthenticationActivity.class);
        waitFor(textIs(hub, R.id.btn_vendor_authorize_msg, "商户资料审核未通过"));
        click(hub, R.id.btn_vendor_authorize);
        VendorAuthorizeActivity form = openNext(VendorAuthorizeActivity.class);
        type(form, R.id.vvendorname, "张三便利店");
        type(form, R.id.vvendorlicense, "91110105MA01ABCD2X");
        // The start date goes five years back and the end five years on, so the range is valid on
        // the first try.
        pickDate(form, R.id.vvendorlicense_applystart, -5);
        pickDate(form, R.id.vvendorlicense_applyexpired, 5);
        click(form, R.id.vconfirmnext);
        waitForToast("商户审核通过");
        waitUntilFinishing(form);

        hub = open(AuthenticationActivity.class);
        waitFor(textIs(hub, R.id.btn_vendor_authorize_msg, "商户资料审核已通过"));
    }

    /** Opens the date picker of a date field and confirms it with the year turned on by years. */
    private static void pickDate(VendorAuthorizeActivity form, int fieldId, int years) {
        // Clicking the field opens the date dialog, and the latest dialog is taken as that picker.
        click(form, fieldId);
        Dialog picker = ShadowDialog.getLatestDialog();
        WheelView year = (WheelView) picker.findViewById(R.id.year);
        // The year wheel moves relative to its current item, so a negative count turns it back.
        year.setCurrentItem(year.getCurrentItem() + years);
        ((SlideDatePickDialog) picker).getConfirmButton().performClick();
        // Confirming must write a date into the field, so an empty field means the picker did not
        // answer.
        assertFalse(text(form, fieldId).isEmpty());
    }
}
