/*
 * Runs the secretary's ballot and vote-group controls on the main screen against the loopback
 * meeting server, casts a ballot as the signed-in user and checks the opened result pages. Screen
 * state is reached through frag and page, which look for a fragment among the activity's fragments
 * and their direct children and wait for its view. The server's stored state is read back with
 * Flows.api: 051 for the user's tickets, 040 for the vote groups. resultPage finds the result
 * WebView among the window manager's views, and the last test binds VoteLeftListAdapter directly
 * to hand-built VoteArray and Ticket models.
 */
package com.brilemex.paperless;

import static com.brilemex.paperless.Flows.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.brilemex.paperless.activity.MainActivity;
import com.brilemex.paperless.adapter.VoteLeftListAdapter;
import com.brilemex.paperless.fragment.MeetingSecretaryLeftFragment;
import com.brilemex.paperless.fragment.MeetingSecretaryRightFragment;
import com.brilemex.paperless.fragment.MeetingVoteFragment;
import com.brilemex.paperless.fragment.MeetingVoteRightFragment;
import com.brilemex.paperless.model.OptionsArray;
import com.brilemex.paperless.model.Ticket;
import com.brilemex.paperless.model.VoteArray;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.Collections;

/** Ballots (J20) and vote groups (J21): the secretary's controls, casting a ballot, the result pages. */
@RunWith(RobolectricTestRunner.class)
public class VoteTest {

    /**
     * A full ballot cycle: begin, cast a vote with one remark, finish, release the result.
     */
    @Test
    public void secretaryRunsABallotAParticipantCastsItAndTheResultPageOpens() throws Exception {
        MainActivity main = Flows.signIn("123456");
        main.findViewById(R.id.tv_meeting_secretary).performClick();
        // Half a second lets the secretary page load before its ballot sub-tab is clicked.
        Host.run(500);
        main.findViewById(R.id.tv_secretary_ballot).performClick();
        // page waits up to 5 s for the fragment's view; the list inside it is then polled for its
        // first row's begin button.
        ExpandableListView ballots = (ExpandableListView) page(main, MeetingSecretaryRightFragment.class).findViewById(R.id.el_secretary_vote);
        assertTrue(Host.until(() -> ballots.findViewById(R.id.btn_begin_vote) != null, 5000));
        // The name carries the ballot's state in brackets; the later checks compare it with the
        // changed suffix.
        assertEquals("年度预算表决[未开始]", ((TextView) ballots.findViewById(R.id.tv_vote_name)).getText().toString());
        ballots.findViewById(R.id.btn_begin_vote).performClick();
        // the stand-in pushes 1004 100: the terminal opens its ballot page
        View ballot = page(main, MeetingVoteRightFragment.class);
        ListView rows = (ListView) ballot.findViewById(R.id.list_ballot_content);
        // Two rows are the ballot's two options; the ballot fragment must also be visible, not
        // just created.
        assertTrue(Host.until(() -> rows.getChildCount() == 2 && frag(main, MeetingVoteFragment.class).isVisible(), 8000));
        assertEquals("标题:年度预算表决", ((TextView) ballot.findViewById(R.id.tv_tip)).getText().toString());
        // Row 0 is agreed and row 1 disagreed with a remark, so each ticket has a different type
        // and comment.
        rows.getChildAt(0).findViewById(R.id.radio_item_agree).performClick();
        rows.getChildAt(1).findViewById(R.id.radio_item_disagree).performClick();
        ((EditText) rows.getChildAt(1).findViewById(R.id.ed_tip)).setText("明年再议");
        ballot.findViewById(R.id.btn_send).performClick();
        // after sending, the page reloads the tickets read-only, each comment on its own option
        assertTrue(Host.until(() -> rows.getChildCount() == 2
                && ((TextView) rows.getChildAt(1).findViewById(R.id.ed_tip)).getText().toString().equals("备注:明年再议"), 8000));
        assertEquals("已提交", ((TextView) ballot.findViewById(R.id.btn_send)).getText().toString());
        assertEquals("备注:", ((TextView) rows.getChildAt(0).findViewById(R.id.ed_tip)).getText().toString());
        // Two tickets are stored for user 1 in meeting 1, one per option.
        JSONArray tickets = api("051", "{\"user_id\":\"1\",\"meeting_id\":\"1\"}").getJSONObject("result_data").getJSONArray("user_detail");
        assertEquals(2, tickets.length());
        for (int i = 0; i < 2; i++) {
            JSONObject t = tickets.getJSONObject(i);
            // The test expects option 1, agreed on row 0, stored as type "0" with an empty
            // comment, and the other option as type "1" with the remark.
            assertEquals(t.getString("ju_tk_opt_id").equals("1") ? "0" : "1", t.getString("ju_tk_type"));
            assertEquals(t.getString("ju_tk_opt_id").equals("1") ? "" : "明年再议", t.getString("ju_tk_comment"));
        }

        Host.run(2000);
        main.findViewById(R.id.tv_meeting_secretary).performClick();
        // The finish button is polled until it is enabled before it is clicked.
        assertTrue(Host.until(() -> ballots.findViewById(R.id.btn_finish_vote).isEnabled(), 5000));
        ballots.findViewById(R.id.btn_finish_vote).performClick();
        assertTrue(Host.until(() -> "年度预算表决[已结束]".equals(((TextView) ballots.findViewById(R.id.tv_vote_name)).getText().toString()), 5000));
        // Release is polled the same way, since it becomes clickable only after the finish has
        // taken effect.
        assertTrue(Host.until(() -> ballots.findViewById(R.id.btn_release_result).isEnabled(), 5000));
        ballots.findViewById(R.id.btn_release_result).performClick();
        // The result page is a WebView added through the window manager; resultPage returns it
        // only once it is shown.
        assertTrue(Host.until(() -> resultPage(main) != null, 8000));
        // The loaded URL is checked only for its path suffix, so the host and port of the server
        // do not matter.
        assertTrue(shadowOf(resultPage(main)).getLastLoadedUrl().endsWith("/paperless/index.php/apipage/judge_api_detail_table/1"));
    }

    /**
     * A vote group's cycle from the secretary's left page: select, begin, finish, release.
     */
    @Test
    public void secretaryRunsAVoteGroupAndItsResultPageOpens() throws Exception {
        MainActivity main = Flows.signIn("123456");
        main.findViewById(R.id.tv_meeting_secretary).performClick();
        Host.run(500);
        main.findViewById(R.id.tv_secretary_vote).performClick();
        View control = page(main, MeetingSecretaryLeftFragment.class);
        RadioGroup groups = (RadioGroup) control.findViewById(R.id.radio_group_item);
        // The meeting on the server has exactly one vote group, shown as one radio button.
        assertTrue(Host.until(() -> groups.getChildCount() == 1, 5000));
        assertEquals("优秀员工评选[状态:未开始]", ((TextView) groups.getChildAt(0)).getText().toString());
        // The group is selected before begin; without a selection, begin is refused, as the next
        // test shows.
        groups.getChildAt(0).performClick();
        control.findViewById(R.id.btn_begin_vote).performClick();
        // The radio group is rebuilt on refresh, so child 0 may be missing for a moment;
        // String.valueOf(null) gives "null", which never matches, so the wait continues.
        assertTrue(Host.until(() -> String.valueOf(groups.getChildAt(0) == null ? null : ((TextView) groups.getChildAt(0)).getText()).equals("优秀员工评选[状态:投票中]"), 5000));
        main.findViewById(R.id.tv_meeting_secretary).performClick();
        control.findViewById(R.id.btn_finish_vote).performClick();
        assertTrue(Host.until(() -> String.valueOf(groups.getChildAt(0) == null ? null : ((TextView) groups.getChildAt(0)).getText()).equals("优秀员工评选[状态:已结束]"), 5000));
        control.findViewById(R.id.btn_release_result).performClick();
        assertTrue(Host.until(() -> resultPage(main) != null, 8000));
        assertTrue(shadowOf(resultPage(main)).getLastLoadedUrl().endsWith("/paperless/index.php/apipage/vote_api_detail_table/1"));
    }

    /**
     * Begin with no group selected, release of an unfinished group, and a ballot with an
     * unanswered option are each refused, and the server's state is unchanged.
     */
    @Test
    public void unfinishedVoteGroupAndIncompleteBallotAreRefused() throws Exception {
        MainActivity main = Flows.signIn("123456");
        main.findViewById(R.id.tv_meeting_secretary).performClick();
        Host.run(500);
        main.findViewById(R.id.tv_secretary_vote).performClick();
        View control = page(main, MeetingSecretaryLeftFragment.class);
        RadioGroup groups = (RadioGroup) control.findViewById(R.id.radio_group_item);
        assertTrue(Host.until(() -> groups.getChildCount() == 1, 5000));
        control.findViewById(R.id.btn_begin_vote).performClick();
        assertEquals("请先选择要操作的项！", toast());
        groups.getChildAt(0).performClick();
        // The group is selected but never started or finished, so release is refused.
        control.findViewById(R.id.btn_release_result).performClick();
        assertEquals("该投票组未结束，无法发布结果！", toast());
        Host.run(1000);
        // After a second, api 040 still reports status "0" for the group, so the refused clicks
        // changed nothing on the server.
        assertEquals("0", api("040", "{\"meeting_id\":\"1\"}").getJSONArray("result_data").getJSONObject(0).getString("vote_group_status"));
        assertEquals(null, resultPage(main));

        main.findViewById(R.id.tv_secretary_ballot).performClick();
        ExpandableListView ballots = (ExpandableListView) page(main, MeetingSecretaryRightFragment.class).findViewById(R.id.el_secretary_vote);
        assertTrue(Host.until(() -> ballots.findViewById(R.id.btn_begin_vote) != null, 5000));
        ballots.findViewById(R.id.btn_begin_vote).performClick();
        View ballot = page(main, MeetingVoteRightFragment.class);
        ListView rows = (ListView) ballot.findViewById(R.id.list_ballot_content);
        assertTrue(Host.until(() -> rows.getChildCount() == 2, 8000));
        rows.getChildAt(0).findViewById(R.id.radio_item_agree).performClick();
        // Only row 0 of the two has an answer, so sending is refused.
        ballot.findViewById(R.id.btn_send).performClick();
        assertEquals("每个主题都要表决，不能落空！", toast());
        Host.run(1000);
        // No ticket reached the server: user 1's ticket list is empty.
        assertEquals(0, api("051", "{\"user_id\":\"1\",\"meeting_id\":\"1\"}").getJSONObject("result_data").getJSONArray("user_detail").length());
    }

    /** The participant's vote-group rows, which no screen hosts yet: read-only rows show the cast tickets, and a reused row drops the last vote's remark. */
    @Test
    public void readOnlyVoteRowsShowTheCastTicketsAndEachVotesOwnRemark() {
        Context app = RuntimeEnvironment.getApplication();
        // One cast ticket: vote 1, option 12, with a remark.
        Ticket ticket = new Ticket();
        ticket.ticket_vote_id = "1";
        ticket.ticket_option_id = "12";
        ticket.ticket_comment = "同意";
        // Vote 1 has options 11 and 12, and vote 2 has only option 21; the ticket belongs to vote
        // 1.
        VoteLeftListAdapter adapter = new VoteLeftListAdapter(Arrays.asList(vote("1", "11", "12"), vote("2", "21")),
                Collections.singletonList(ticket), app, 2);
        // The holder is created with view type 0 under a bare FrameLayout parent and then bound by
        // hand.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        adapter.onBindViewHolder(row, 0);
        // The test finds the option's CheckBox by the option id 12 used as its view id.
        CheckBox cast = (CheckBox) row.itemView.findViewById(12);
        assertTrue(cast.isChecked());
        assertFalse(cast.isEnabled());
        EditText remark = (EditText) row.itemView.findViewById(R.id.ed_tip);
        assertEquals("备注:同意", remark.getText().toString());
        assertFalse(remark.isEnabled());
        // The same holder is bound again to vote 2, which has no ticket, so the remark text must
        // not be carried over.
        adapter.onBindViewHolder(row, 1);
        assertEquals("", remark.getText().toString());
    }

    /**
     * Builds a vote of type 1 with one option per given id; the title and each option's text are
     * derived from the ids.
     */
    private static VoteArray vote(String id, String... optionIds) {
        VoteArray vote = new VoteArray();
        vote.voteId = id;
        vote.voteTitle = "评选" + id;
        vote.voteType = 1;
        vote.array = new OptionsArray[optionIds.length];
        for (int i = 0; i < optionIds.length; i++) {
            vote.array[i] = new OptionsArray();
            vote.array[i].optionId = optionIds[i];
            vote.array[i].optionDetail = "选项" + optionIds[i];
        }
        return vote;
    }

    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown yet; otherwise it reads the toast's text from
        // its view, which must be a TextView.
        return t == null ? null : String.valueOf(((TextView) t.getView()).getText());
    }

    private static WebView resultPage(MainActivity main) {
        // The result page is added to the activity's window manager, so its list of added views is
        // searched rather than the activity's layout.
        ShadowWindowManagerImpl wm = Shadow.extract(main.getWindowManager());
        for (View v : wm.getViews()) {
            View web = v.findViewById(R.id.web_view_result);
            // A result view that exists but is not shown is skipped, so a page that was added and
            // then hidden does not count.
            if (web != null && web.isShown()) return (WebView) web;
        }
        return null;
    }

    /**
     * Searches the activity's fragments and one level of their child fragments, returning the
     * first instance of cls or null.
     */
    private static Fragment frag(MainActivity main, Class<? extends Fragment> cls) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f;
            for (Fragment c : f.getChildFragmentManager().getFragments()) {
                if (cls.isInstance(c)) return c;
            }
        }
        return null;
    }

    /**
     * Waits up to 5 s for the fragment and its view, then looks the fragment up again to return
     * that view.
     */
    private static View page(MainActivity main, Class<? extends Fragment> cls) {
        Host.until(() -> frag(main, cls) != null && frag(main, cls).getView() != null, 5000);
        return frag(main, cls).getView();
    }

}
