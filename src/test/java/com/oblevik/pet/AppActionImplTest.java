/*
 * Runs AppAction's query builders against the local backend: each test seeds users, comments,
 * follows or feeds, calls find() and compares rows by content or nickname, in order. users()
 * creates Bob and Carol before signing in Me, so creation order is Bob, Carol, Me, and Me is the
 * current user the follow and comment queries are relative to. Pointer fields such as author, pet,
 * the pet's master and targetUser are read off the results to show they came back filled in.
 */
package com.oblevik.pet;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.oblevik.pet.bean.CommentBO;
import com.oblevik.pet.bean.FeedBD;
import com.oblevik.pet.bean.PetBO;
import com.oblevik.pet.remote.AppAction;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** Job 18: the remote layer's queries, run against the backend stand-in. */
public class AppActionImplTest extends AppTestBase {

    private AppAction appAction;
    private AVUser me;
    private AVUser bob;
    private AVUser carol;

    @Before
    public void users() {
        // The AppAction is the application's own instance, the same one the screens use.
        appAction = ((PetApplication) RuntimeEnvironment.getApplication()).getAppAction();
        // Creation order here fixes the newest-first orders asserted below, with Me created last.
        bob = user("Bob", 0);
        carol = user("Carol", 0);
        me = signIn("Me");
    }

    /** What each row is known by: a feed's or comment's content, else a nickname. */
    private static List<String> names(List<? extends AVObject> rows) {
        List<String> names = new ArrayList<>();
        for (AVObject row : rows) {
            // Content is tried first, so feeds and comments are named by their text and users,
            // which have no content, by nickname.
            names.add(row.getString("content") != null ? row.getString("content") : row.getString("nickname"));
        }
        return names;
    }

    private static FeedBD feed(AVUser author, PetBO pet, int contentType, String content) throws Exception {
        FeedBD feed = new FeedBD();
        feed.setAuthor(author);
        // A feed with no pet gets type 1, the author's own feed, and one with a pet gets type 2.
        feed.setType(pet == null ? 1 : 2);
        feed.setPet(pet);
        feed.put("contentType", contentType);
        feed.setContent(content);
        feed.save();
        return feed;
    }

    private static void call(String function, String key, String value) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        // followUser acts for whoever is current when it runs, which is why as() switches users
        // between the two calls in followeesFollowersAndFriendFeeds.
        AVCloud.callFunctionInBackground(function, params, null);
    }

    private static void as(AVUser user) {
        AVUser.changeCurrentUser(user, true);
    }

    @Test
    public void usersPageNewestFirstWithoutTheOfficialAccount() throws Exception {
        // Official carries userId 10000 and must be left out of every page.
        user("Official", 10000);
        user("Dan", 0);
        // Pages of 2, newest first: page 0 is Dan and Me, page 1 is Carol and Bob, and page 2 is
        // empty.
        assertEquals(Arrays.asList("Dan", "Me"), names(appAction.queryUsersByCreateTime(0, 2).find()));
        assertEquals(Arrays.asList("Carol", "Bob"), names(appAction.queryUsersByCreateTime(1, 2).find()));
        assertEquals(0, appAction.queryUsersByCreateTime(2, 2).find().size());
    }

    @Test
    public void commentsIWroteOrReceivedPagedWithTheirUsers() throws Exception {
        Object[][] comments = {{"me to bob", me, bob}, {"bob to me", bob, me},
                {"bob to carol", bob, carol}, {"carol to me", carol, me}};
        for (Object[] c : comments) {
            CommentBO comment = new CommentBO();
            comment.setContent((String) c[0]);
            comment.setAuthor((AVUser) c[1]);
            comment.put("targetUser", c[2]);
            comment.save();
        }
        // Here the page size comes first and the page second; only comments Me wrote or received
        // are returned, so "bob to carol" never appears.
        List<CommentBO> first = appAction.queryComment(2, 0).find();
        assertEquals(Arrays.asList("carol to me", "bob to me"), names(first));
        assertEquals("Carol", first.get(0).getAuthor().getString("nickname"));
        assertEquals("Me", first.get(0).getAVUser("targetUser").getString("nickname"));
        assertEquals(Arrays.asList("me to bob"), names(appAction.queryComment(2, 1).find()));
    }

    @Test
    public void followeesFollowersAndFriendFeeds() throws Exception {
        call("followUser", "userId", bob.getObjectId());
        as(carol);
        call("followUser", "userId", me.getObjectId());
        as(me);
        assertEquals(Arrays.asList("Bob"), names(appAction.queryAttOrFansList(me.getObjectId(), "followee").find()));
        assertEquals(Arrays.asList("Carol"), names(appAction.queryAttOrFansList(me.getObjectId(), "follower").find()));
        // Me follows Bob but not Carol, so the row count tells whether Me follows the given user.
        assertEquals(1, appAction.queryFollowee(bob, me.getObjectId()).find().size());
        assertEquals(0, appAction.queryFollowee(carol, me.getObjectId()).find().size());

        PetBO rex = PetsTest.pet("Rex", bob);
        feed(me, null, 1, "mine");
        feed(bob, rex, 1, "bob's pet");
        feed(carol, null, 1, "carol's");
        // Friend feeds hold Me's own and those of users Me follows, so Carol's feed is left out,
        // since Carol follows Me, not the reverse.
        List<FeedBD> feeds = appAction.queryFriendFeed(0, 0, 10).find();
        assertEquals(Arrays.asList("bob's pet", "mine"), names(feeds));
        assertEquals("Bob", feeds.get(0).getAuthor().getString("nickname"));
        assertEquals("Bob", feeds.get(0).getPet().getMaster().getString("nickname"));
        // With a page size of 1, page 1 is the second-newest friend feed, "mine".
        assertEquals(Arrays.asList("mine"), names(appAction.queryFriendFeed(0, 1, 1).find()));
    }

    @Test
    public void aUsersFeedsByTheirUserPointer() throws Exception {
        PetBO rex = PetsTest.pet("Rex", bob);
        feed(bob, null, 1, "bob 1");
        feed(bob, rex, 1, "rex 1");
        feed(bob, null, 1, "bob 2");
        feed(carol, null, 1, "carol 1");

        // The second argument picks the feed type: 1 gives Bob's own feeds, newest first, and 2
        // gives his pets' feeds.
        List<FeedBD> own = appAction.queryUserTrendById(bob.getObjectId(), 1, 0, 10).find();
        assertEquals(Arrays.asList("bob 2", "bob 1"), names(own));
        assertEquals("Bob", own.get(0).getAuthor().getString("nickname"));
        assertEquals(Arrays.asList("bob 1"), names(appAction.queryUserTrendById(bob.getObjectId(), 1, 1, 1).find()));
        List<FeedBD> pets = appAction.queryUserTrendById(bob.getObjectId(), 2, 0, 10).find();
        assertEquals(Arrays.asList("rex 1"), names(pets));
        assertEquals("Rex", pets.get(0).getPet().getNickname());

        // All of Bob's feeds, of either type, in pages of 2: page 0 has "bob 2" and "rex 1", page
        // 1 has "bob 1".
        List<FeedBD> all = appAction.queryUserAllFeedById(bob.getObjectId(), 0, 2).find();
        assertEquals(Arrays.asList("bob 2", "rex 1"), names(all));
        assertEquals("Bob", all.get(1).getPet().getMaster().getString("nickname"));
        assertEquals(Arrays.asList("bob 1"), names(appAction.queryUserAllFeedById(bob.getObjectId(), 1, 2).find()));
        assertEquals(Arrays.asList("rex 1"), names(appAction.queryPetFeedById(rex.getObjectId(), 2, 0, 10).find()));
    }

    @Test
    public void recommendedFeeds() throws Exception {
        PetBO rex = PetsTest.pet("Rex", bob);
        for (FeedBD feed : new FeedBD[]{feed(bob, null, 2, "picture"), feed(bob, rex, 3, "pet video"),
                feed(bob, null, 1, "text only")}) {
            feed.put("recommend", true);
            feed.save();
        }
        feed(bob, null, 2, "not recommended");
        // Only recommended feeds with a picture or video come back, so both the text-only feed and
        // the non-recommended picture are excluded.
        List<FeedBD> feeds = appAction.queryFeed(0, 10, 0).find();
        assertEquals(Arrays.asList("pet video", "picture"), names(feeds));
        assertEquals("Bob", feeds.get(0).getPet().getMaster().getString("nickname"));
        // A third argument of 2 narrows the list to the pet video alone.
        assertEquals(Arrays.asList("pet video"), names(appAction.queryFeed(0, 10, 2).find()));
        // Page 1 with a page size of 1 holds the second-newest match, "picture".
        assertEquals(Arrays.asList("picture"), names(appAction.queryFeed(1, 1, 0).find()));
    }
}
