package com.jalvenix.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvenix.base.GroupsHelper;
import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.CreateTaskResult;
import com.jalvenix.content.JobListContent;
import com.jalvenix.content.JobSearchContent;
import com.jalvenix.content.RegisterUserInfo;
import com.jalvenix.content.UserProfile;
import com.jalvenix.task.NetTask;
import com.jalvenix.task.TaskListener;
import com.jalvenix.task.UserIdNetTask;

import groupserver.GroupServer;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * GroupApi, GroupHttpClient and the first commit's NetTask subclasses against the stand-in
 * server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupApiServerTest {
    private GroupServer server;

    @Before
    public void startServer() throws Exception {
        server = new GroupServer(0);
        server.start();
        System.setProperty(GroupApi.SERVER_PROPERTY, server.url());
        UserSession.saveUser(null, RuntimeEnvironment.getApplication());
        assertTrue(GroupsHelper.checkResponse(GroupApi.registerUser("ann@example.com", "Ann", "secret", "", ""), null, false));
    }

    @After
    public void stopServer() {
        GroupHttpClient.setErrorHandler(null);
        System.clearProperty(GroupApi.SERVER_PROPERTY);
        server.stop();
    }

    @Test
    public void signInTakesTheRightPasswordOnly() {
        RegisterUserInfo right = GroupApi.login("ann@example.com", "secret");
        assertTrue(GroupsHelper.checkResponse(right, null, false));
        assertEquals("Ann", right.getData().getNickname());
        assertFalse(right.getData().getToken().equals(""));
        assertEquals(right.getJwt(), right.getData().getJwt());

        RegisterUserInfo wrong = GroupApi.login("ann@example.com", "guess");
        assertFalse(GroupsHelper.checkResponse(wrong, null, false));
        assertEquals("60003", wrong.getErrorcode());
        assertNull(wrong.getData());
        assertEquals("60002", GroupApi.login("bob@example.com", "secret").getErrorcode());
    }

    @Test
    public void aCreatedTaskIsFoundInTheList() {
        UserProfile ann = GroupApi.login("ann@example.com", "secret").getData();
        UserSession.setCurrentUser(ann, false);
        ArrayList<String> notices = new ArrayList<String>();
        // As JobSaver creates a task of department g1, owned by the user.
        CreateTaskResult created = GroupApi.createTask(ann.getId(), ann.getToken(), "", "Write the quarterly report", "",
                "", "", "", "group_id", "g1", "", ann.getId(), "", "2030-01-31 18:00", "", "", "1", "", "group_all",
                notices, "", "", "", "");
        assertTrue(GroupsHelper.checkResponse(created, null, false));
        GroupApi.createTask(ann.getId(), ann.getToken(), "", "Book the meeting room", "", "", "", "", "group_id", "g1",
                "", ann.getId(), "", "", "", "", "1", "", "group_all", notices, "", "", "", "");

        JobSearchContent found = (JobSearchContent) run(new UserIdNetTask(20, "quarterly"));
        assertTrue(GroupsHelper.checkResponse(found, null, false));
        assertEquals(1, found.getData().getItems().size());
        JobListContent.JobItemContent job = found.getData().getItems().get(0);
        assertEquals(created.getData().getId(), job.getId());
        assertEquals("Write the quarterly report", job.getContent());
        assertEquals("g1", job.getFrom_group_id());
        assertEquals(ann.getId(), job.getUser_id());
    }

    @Test
    public void anHttpErrorReachesTheErrorHandler() {
        final Message[] reported = new Message[1];
        GroupHttpClient.setErrorHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reported[0] = Message.obtain(msg);
            }
        });
        System.setProperty(GroupApi.SERVER_PROPERTY, server.url() + "no/such/place/");

        assertNull(GroupApi.login("ann@example.com", "secret"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(404, reported[0].what);
        assertEquals(404, ((HttpStatusException) reported[0].obj).getStatusCode());
    }

    /**
     * Runs a task as the screens do: its result comes to the listener on the main looper.
     */
    private static BaseContent run(NetTask task) {
        final BaseContent[] result = new BaseContent[1];
        final boolean[] done = new boolean[1];
        task.setListener(new TaskListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onResult(BaseContent content) {
                result[0] = content;
                done[0] = true;
            }
        });
        task.executeTask();
        long end = System.currentTimeMillis() + 20000;
        while (!done[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done[0]);
        return result[0];
    }
}
