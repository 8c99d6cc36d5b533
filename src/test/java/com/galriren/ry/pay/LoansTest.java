/*
 * Walks a loan application through the screens: the product list and its detail, picture upload,
 * then the user's applications and their picture grid. At the end the detail is reopened to show
 * that an application already made blocks another. Photos are taken in different sizes, 64x48 and
 * 48x64, so that each picture the grid serves can be matched to the slot it was taken for.
 */
package com.galriren.ry.pay;

import static com.galriren.ry.pay.AccountDriver.click;
import static com.galriren.ry.pay.AccountDriver.clickRow;
import static com.galriren.ry.pay.AccountDriver.open;
import static com.galriren.ry.pay.AccountDriver.openNext;
import static com.galriren.ry.pay.AccountDriver.row;
import static com.galriren.ry.pay.AccountDriver.rowText;
import static com.galriren.ry.pay.AccountDriver.shownMessage;
import static com.galriren.ry.pay.AccountDriver.takePhoto;
import static com.galriren.ry.pay.AccountDriver.waitForToast;
import static com.galriren.ry.pay.AccountDriver.waitUntilFilled;
import static com.galriren.ry.pay.AccountDriver.waitUntilShown;
import static com.galriren.ry.pay.JobDriver.loggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.GridView;
import android.widget.ListView;

import com.galriren.ry.pay.activitys.LoanActivity;
import com.galriren.ry.pay.activitys.LoanDetailActivity;
import com.galriren.ry.pay.activitys.MyLoanActivity;
import com.galriren.ry.pay.activitys.MyLoanPicDetail;
import com.galriren.ry.pay.activitys.UploadLoanPic;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Loans: a product's conditions, an application with its pictures, and the application with the pictures after. */
@RunWith(RobolectricTestRunner.class)
public class LoansTest {

    @Test
    public void anApplicationWithEveryPictureIsKeptAndShowsItsPictures() throws Exception {
        // JobDriver's user is verified, which the detail below has to show before next is used.
        loggedIn();
        LoanActivity loans = open(LoanActivity.class);
        ListView products = (ListView) loans.findViewById(R.id.lv);
        // The product list fills later, so it is awaited before a row is clicked.
        waitUntilFilled(products);
        clickRow(products, 0);
        LoanDetailActivity detail = openNext(LoanDetailActivity.class);
        waitUntilShown(detail, "已完成实名认证");
        click(detail, R.id.next);

        UploadLoanPic upload = openNext(UploadLoanPic.class);
        waitUntilShown(upload, "收入证明");
        // Fills only slot 1, so the next click is refused with a toast.
        takePhoto(upload, 1, 64, 48);
        click(upload, R.id.next);
        waitForToast("请先拍照");
        // The second photo has swapped dimensions, so a mix-up between the two slots would fail
        // the size checks.
        takePhoto(upload, 2, 48, 64);
        click(upload, R.id.next);
        // Both pictures are present, so the application is submitted and reported as approved.
        assertEquals("借款申请已提交，审核通过", shownMessage());

        // The loan list screen is still open under the later screens, so its My Loans button can
        // be used.
        click(loans, R.id.my_loan);
        MyLoanActivity mine = openNext(MyLoanActivity.class);
        ListView applications = (ListView) mine.findViewById(R.id.lv);
        waitUntilFilled(applications);
        assertEquals("审核通过", rowText(applications, 0, R.id.tv4));
        clickRow(applications, 0);
        MyLoanPicDetail pictures = openNext(MyLoanPicDetail.class);
        GridView grid = (GridView) pictures.findViewById(R.id.gv);
        waitUntilFilled(grid);
        // Exactly the two uploaded pictures are listed, with no duplicates.
        assertEquals(2, grid.getCount());
        assertPicture(grid, 0, "身份证正面", 64, 48);
        assertPicture(grid, 1, "收入证明", 48, 64);

        // Reopens the same product with the original intent; next is now disabled because the user
        // has already applied.
        LoanDetailActivity again = open(LoanDetailActivity.class, detail.getIntent());
        waitUntilShown(again, "已完成实名认证");
        assertFalse(again.findViewById(R.id.next).isEnabled());
    }

    /** The grid's picture at position is named so, and its address serves the photo taken for it. */
    private static void assertPicture(GridView grid, int position, String name, int width, int height) throws Exception {
        // Each grid row is a map of gateway fields, and PICURL is an address the picture can be
        // fetched from.
        Map<String, Object> item = row(grid, position);
        assertEquals(name, item.get("PICNAME"));
        // The picture is fetched and decoded, and its size must match what was taken for this
        // slot.
        BufferedImage picture = ImageIO.read(new URL(item.get("PICURL").toString()));
        assertEquals(width, picture.getWidth());
        assertEquals(height, picture.getHeight());
    }
}
