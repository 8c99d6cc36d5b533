/*
 * Tests card management through MyBankCards, whose ListView rows are read as maps by row().
 * VerifyDriver.verifiedUser creates a user with one settlement card already bound. Changing the
 * settlement card goes from the list to the bank search, then to the card form, then to
 * ChangeBankActivity with the pay password and two photos, and finally to a confirm dialog.
 * Adding, editing and deleting a wallet card moves the list from one row to two and back to one.
 * openCards both opens the list and acts as the check, because it waits for the row count it is
 * given.
 */
package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.PAY_PASSWORD;
import static com.galriren.ry.pay.AccountDriver.accept;
import static com.galriren.ry.pay.AccountDriver.app;
import static com.galriren.ry.pay.AccountDriver.click;
import static com.galriren.ry.pay.AccountDriver.latestDialog;
import static com.galriren.ry.pay.AccountDriver.open;
import static com.galriren.ry.pay.AccountDriver.openNext;
import static com.galriren.ry.pay.AccountDriver.row;
import static com.galriren.ry.pay.AccountDriver.takePhoto;
import static com.galriren.ry.pay.AccountDriver.text;
import static com.galriren.ry.pay.AccountDriver.textIs;
import static com.galriren.ry.pay.AccountDriver.type;
import static com.galriren.ry.pay.AccountDriver.waitFor;
import static com.galriren.ry.pay.AccountDriver.waitForRows;
import static com.galriren.ry.pay.AccountDriver.waitForToast;
import static com.galriren.ry.pay.AccountDriver.waitUntilFinishing;
import static com.galriren.ry.pay.VerifyDriver.CARD;
import static com.galriren.ry.pay.VerifyDriver.fillCard;
import static com.galriren.ry.pay.VerifyDriver.verifiedUser;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.galriren.ry.pay.activitys.AddBankCardActivity;
import com.galriren.ry.pay.activitys.BankEditActivity;
import com.galriren.ry.pay.activitys.MyBankCards;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settlement card (view, change with pay password and photos) and the wallet cards (add, edit, delete). */
@RunWith(RobolectricTestRunner.class)
public class BankCardsTest {

    /** A card the test bank does not know, bound before the test. */
    private static final String OLD_CARD = "6212260200000000001";
    /**
     * WALLET_CARD becomes row 1, after the settlement card. Appending "0" to it below gives a
     * confirmation that does not match.
     */
    private static final String WALLET_CARD = "6214830100000001";

    @Test
    public void theSettlementCardIsChangedWithThePayPasswordAndPhotos() throws Exception {
        verifiedUser(OLD_CARD);
        // Only the settlement card is bound, so the list has one row and the tap at position 0
        // opens that card.
        MyBankCards cards = openCards(1);
        shadowOf(list(cards)).performItemClick(0);
        BankInfoSearchActivity search = openNext(BankInfoSearchActivity.class);
        // The search screen fills in the bank name after it opens, so the test waits for it before
        // saving.
        waitFor(textIs(search, R.id.tv_bank_name, "工商银行"));
        click(search, R.id.btn_bank_info_save);
        BankInforActivity form = openNext(BankInforActivity.class);
        type(form, R.id.et_bank_info_write_bank_num, CARD);
        // Only the first card field has been typed, so the form shows the mismatch toast. The
        // second field is filled just below.
        click(form, R.id.btn_bank_info_write_next_step);
        waitForToast("两次输入的借记卡号不同");
        type(form, R.id.et_bank_info_write_bank_num_again, CARD);
        click(form, R.id.btn_bank_info_write_next_step);

        ChangeBankActivity change = openNext(ChangeBankActivity.class);
        type(change, R.id.et_paywd, PAY_PASSWORD);
        takePhoto(change, R.id.btn__add_id_card_front);
        takePhoto(change, R.id.btn_add_id_card_side);
        click(change, R.id.btn_next_step);
        // The change is sent only when the confirm dialog is accepted. The result screen then
        // reports success.
        accept(latestDialog());
        assertEquals("结算卡更换成功", text(openNext(ShowMsgActivity.class), R.id.tv_show_msg_info));

        // A freshly opened list shows the new card in row 0, which replaces the old card instead
        // of adding a second row.
        assertEquals(CARD, row(list(openCards(1)), 0).get("BANKCARDNO"));
    }

    @Test
    public void theSettlementCardChangeIsRefusedForAWrongPayPasswordOrAnotherHolder() throws Exception {
        verifiedUser(OLD_CARD);
        // The test builds the intent with the extras the form would pass, skipping the search and
        // the form. The card number and REALNAME given here are what lead to the second refusal
        // below.
        Intent intent = new Intent(app(), ChangeBankActivity.class).putExtra("REALNAME", "张三")
                .putExtra("BANKCARDNO", "6228480012345678901").putExtra("BANK_CODE", "103")
                .putExtra("provinceId", "110000").putExtra("cityId", "110100").putExtra("BRANCHNAME", "西单支行");
        ChangeBankActivity change = open(ChangeBankActivity.class, intent);
        takePhoto(change, R.id.btn__add_id_card_front);
        takePhoto(change, R.id.btn_add_id_card_side);
        // "654321" differs from PAY_PASSWORD, so the first refusal is the password. With the right
        // password, the holder check then refuses.
        submit(change, "654321");
        waitForToast("支付密码错误");
        submit(change, PAY_PASSWORD);
        waitForToast("银行卡与持卡人不符");
    }

    @Test
    public void aWalletCardIsAddedEditedAndDeleted() throws Exception {
        verifiedUser(CARD);
        click(openCards(1), R.id.add_bank);
        AddBankCardActivity add = openNext(AddBankCardActivity.class);
        // The confirmation passed is WALLET_CARD plus "0", so the first try ends with the mismatch
        // toast.
        fillCard(add, "招商银行", "广东省", WALLET_CARD, WALLET_CARD + "0");
        type(add, R.id.et_holder_name, "张三");
        click(add, R.id.btn_bank_info_write_next_step);
        waitForToast("两次输入卡号不一致");
        type(add, R.id.et_bank_info_write_bank_num_again, WALLET_CARD);
        click(add, R.id.btn_bank_info_write_next_step);
        assertEquals("银行卡添加成功", text(openNext(ShowMsgActivity.class), R.id.tv_show_msg_info));

        MyBankCards cards = openCards(2);
        // Row 1 is the added card. The gateway records 广州市 as its CITY for the province chosen in
        // fillCard.
        assertEquals("广州市", row(list(cards), 1).get("CITY"));
        shadowOf(list(cards)).performItemClick(1);
        BankEditActivity edit = openNext(BankEditActivity.class);
        type(edit, R.id.et_bank_branch, "天河支行");
        click(edit, R.id.btn_commit);
        waitForToast("修改成功");
        // The test waits for the edit screen to finish before reopening the list, so the list
        // reflects the edit.
        waitUntilFinishing(edit);

        cards = openCards(2);
        // The new branch name has been saved to the card's row.
        assertEquals("天河支行", row(list(cards), 1).get("BRANCHNAME"));
        shadowOf(list(cards)).performItemClick(1);
        edit = openNext(BankEditActivity.class);
        click(edit, R.id.delete);
        accept(latestDialog());
        waitForToast("银行卡已删除");
        // Waiting for a single row again is the check that the wallet card is gone.
        openCards(1);
    }

    /** Types the pay password, confirms the change and waits for the reply. */
    private static void submit(ChangeBankActivity change, String payPassword) {
        type(change, R.id.et_paywd, payPassword);
        click(change, R.id.btn_next_step);
        accept(latestDialog());
    }

    /** Opens the card list and waits until it shows this many cards. */
    private static MyBankCards openCards(int count) {
        MyBankCards cards = open(MyBankCards.class);
        waitForRows(list(cards), count);
        return cards;
    }

    private static ListView list(MyBankCards cards) {
        return (ListView) cards.findViewById(R.id.my_banks_lv);
    }
}
