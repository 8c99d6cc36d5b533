/*
 * Exercises the app's two local DAOs with the calls the screens make. MessageDao stores fetched
 * notices, lists the unread ones, marks them read and drops notices that a later fetch no longer
 * returns. PassengerDao stores a passenger and reads it back as maps keyed by column. Each test
 * builds its DAO on the Robolectric application and closes it after use.
 */
package com.galriren.ry.pay.db;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.galriren.ry.pay.beans.MessageBean;
import com.galriren.ry.pay.beans.PassengerBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's two local stores: fetched notices and saved passengers. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static MessageBean notice(String id, String title, String content, String date) {
        // As NoticeFetcher fills a bean from a 800246 reply.
        MessageBean bean = new MessageBean();
        bean.setId(id);
        bean.setTitle(title);
        bean.setContent(content);
        bean.setUpdateDate(date);
        bean.setStatus("0");
        return bean;
    }

    @Test
    public void noticesAreStoredReadAndMarkedAsTheScreensDoIt() {
        MessageDao dao = new MessageDao(app);
        List<MessageBean> fetched = new ArrayList<MessageBean>();
        fetched.add(notice("7", "系统升级通知", "今晚升级", "20240101120000"));
        fetched.add(notice("8", "费率调整", "下月起调整", "20240102120000"));
        // Stale notices are dropped before saving, as on every fetch; on an empty store nothing is
        // dropped.
        dao.deleteMissing(fetched);
        dao.saveMessages(fetched);

        List<MessageBean> unread = dao.getUnreadMessages();
        assertEquals(2, unread.size());
        // Unread notices come back newest first by update date, so notice 8 is at index 0.
        MessageBean newest = unread.get(0);
        // The read-back bean carries the fields under other getters: the id in body, the content
        // in sender and the update date in type. These assertions pin that mapping.
        assertEquals("8", newest.getBody());
        assertEquals("费率调整", newest.getTitle());
        assertEquals("下月起调整", newest.getSender());
        assertEquals("20240102120000", newest.getType());

        // The message list marks by getId, the menu's dialog by getBody: both are the notice id.
        dao.markAsRead(newest.getId());
        dao.markAsRead(unread.get(1).getBody());
        // Both marks reach a stored notice id, so no unread notice remains.
        assertEquals(0, dao.getUnreadCount());

        // A later fetch without notice 7 drops it.
        fetched.remove(0);
        dao.deleteMissing(fetched);
        assertEquals(1, dao.getAllMessages().size());
        dao.close();
    }

    @Test
    public void passengerComesBackWithNameIdAndPhone() {
        // As PassengerAddActivity fills the bean: name, ID number and phone go in crosswise.
        PassengerBean bean = new PassengerBean();
        bean.setIdNumber("张三");
        bean.setPhone("11010519491231002X");
        bean.setPassengerType("13800138000");
        PassengerDao dao = new PassengerDao(app);
        // The store is opened before adding and closed once the rows have been read.
        dao.open();
        dao.addPassenger(bean);
        List<Map<String, Object>> rows = dao.getPassengers();
        dao.close();

        assertEquals(1, rows.size());
        // The rows key the values as name, idno and phone, whichever setter supplied each one.
        assertEquals("张三", rows.get(0).get("name"));
        assertEquals("11010519491231002X", rows.get(0).get("idno"));
        assertEquals("13800138000", rows.get(0).get("phone"));
    }
}
