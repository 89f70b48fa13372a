/*
 * Robolectric tests of the QuickSDK calls: login, logout and account switch, role reports, payment
 * and exit. Each test drives jmsg through Host, sometimes fires an SDK notifier directly, and
 * checks the cb messages sent to JS and the lines the SDK logs.
 */
package com.sydavex.jmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.entity.UserInfo;
import com.sydavex.host.Host;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Login, logout / account switch, role info, payment and exit, through the QuickSDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuickSdkTest {
    /**
     * Role fields shared by the setUserInfo and pay calls. The tests below show them mapped to
     * serverID, serverName, gameRoleName, gameRoleID, gameUserLevel, vipLevel, gameBalance and
     * partyName.
     */
    private static final String ROLE = "\"zoneId\":\"3\",\"zoneName\":\"S3\",\"roleName\":\"Mei\",\"roleId\":\"42\","
            + "\"roleLevel\":\"9\",\"vip\":\"1\",\"balance\":\"50\",\"partyName\":\"Jade\"";

    @Test
    public void loginSendsUserOnSuccessStatusZeroOnFailureAndNothingOnCancel() throws Exception {
        jmsg game = Host.launch();
        Host.call(game, "login", "{}");
        // Index 1 holds the cbLogin from the successful login; its JSON is parsed after dropping
        // the callback name and the space.
        JSONObject login = new JSONObject(Host.sentToJS().get(1).substring("cbLogin ".length()));
        // Failure and cancel are fired on the login notifier directly. Failure adds a cbLogin with
        // status 0 and cancel adds nothing, so there are three messages in all.
        QuickSDK.getInstance().getLoginNotifier().onFailed("denied", "");
        QuickSDK.getInstance().getLoginNotifier().onCancel();
        Host.run(game, 200);
        assertEquals("1", login.getString("status"));
        assertTrue(login.getString("uid").startsWith("guest-"));
        assertFalse(login.getString("token").isEmpty());
        assertEquals("YOUR_QUICKSDK_PRODUCT_CODE", login.getString("productCode"));
        assertEquals(Arrays.asList("cbLogin {\"status\":\"0\"}"), Host.sentToJS().subList(2, 3));
        assertEquals(3, Host.sentToJS().size());
    }

    @Test
    public void logoutAndAccountSwitchBothSendLogout() {
        jmsg game = Host.launch();
        Host.call(game, "logout", "{}");
        // A switch to another account is reported to JS exactly as a logout.
        QuickSDK.getInstance().getSwitchAccountNotifier().onSuccess(new UserInfo("u2", "other", "t2"));
        Host.run(game, 200);
        assertEquals(Arrays.asList("cbInit null", "cbLogout {\"status\":\"1\"}", "cbLogout {\"status\":\"1\"}"),
                Host.sentToJS());
    }

    @Test
    public void setUserInfoCreatesRoleOnlyForCreateroleKey() {
        jmsg game = Host.launch();
        // Only the createrole key creates a role, and that report adds roleCreateTime and empty
        // optional fields. The levelup call only updates the role, which is logged last.
        Host.call(game, "setUserInfo", "{" + ROLE + ",\"roleCTime\":\"1700000000\",\"key\":\"createrole\"}");
        Host.call(game, "setUserInfo", "{" + ROLE + ",\"key\":\"levelup\"}");
        List<String> sdk = Host.logs(Sdk.TAG);
        assertEquals("role created {serverID=3, serverName=S3, gameRoleName=Mei, gameRoleID=42, gameUserLevel=9, "
                + "vipLevel=1, gameBalance=50, partyName=Jade, roleCreateTime=1700000000, partyId=, gameRoleGender=, "
                + "gameRolePower=, partyRoleId=, partyRoleName=, professionId=, profession=, friendlist=无}",
                sdk.get(sdk.size() - 2));
        assertTrue(sdk.get(sdk.size() - 1).startsWith("role updated {serverID=3,"));
    }

    @Test
    public void payHandsOrderToSdkAndReportsOnlyPaidOrders() {
        jmsg game = Host.launch();
        String order = "{\"orderID\":\"o-1\",\"goodName\":\"gems\",\"count\":\"10\",\"amount\":\"6.5\",\"goodsID\":\"g1\"," + ROLE + "}";
        // Handing in an order only starts payment. The SDK logs the mapped order with the product
        // code in extrasParams, and nothing reaches JS until the SDK reports the order paid.
        Host.call(game, "pay", order);
        List<String> sdk = Host.logs(Sdk.TAG);
        assertEquals("pay {cpOrderID=o-1, goodsName=gems, count=10, amount=6.5, goodsID=g1, "
                + "extrasParams=YOUR_QUICKSDK_PRODUCT_CODE} role {serverID=3, serverName=S3, gameRoleName=Mei, "
                + "gameRoleID=42, gameUserLevel=9, vipLevel=1, gameBalance=50, partyName=Jade}", sdk.get(sdk.size() - 1));
        assertEquals(Arrays.asList("cbInit null"), Host.sentToJS());

        // Marking the next order paid makes the second pay call report paySuccess with status 2.
        Payment.getInstance().payNextOrder();
        Host.call(game, "pay", order);
        assertEquals(Arrays.asList("cbInit null", "paySuccess {\"status\":\"2\"}"), Host.sentToJS());
    }

    @Test
    public void willExitAsksJsUnlessChannelHasExitDialog() {
        jmsg game = Host.launch();
        Host.call(game, "willExit", "{}");
        // Without a channel exit dialog, JS is asked to decide, with status 0.
        assertEquals("cbWillExit {\"status\":\"0\"}", Host.sentToJS().get(1));

        QuickSDK.getInstance().setShowExitDialog(true);
        try {
            // With the channel's exit dialog, willExit finishes the activity and exits with status
            // 0. The flag is reset in finally so later users of the instance do not see it set.
            assertEquals(Integer.valueOf(0), Host.exitStatus(() -> Host.call(game, "willExit", "{}")));
            assertTrue(game.isFinishing());
        } finally {
            QuickSDK.getInstance().setShowExitDialog(false);
        }
    }
}
