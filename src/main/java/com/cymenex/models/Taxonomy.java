/*
 * Loads a message tree from JSON, either the bundled asset or a file downloaded from a URL chosen
 * by an A/B test, and keeps one shared instance that later loads replace. The JSON gives a
 * substitutions map from tag to list, plus messages, replies and additions lists; the user's saved
 * messages and replies are merged into these as a first folder. Node walks this data lazily: each
 * node holds its own option list, and getChildren turns strings into leaves or tag nodes and
 * single-key objects into folders, filling tags into the accumulated text as the user goes down. A
 * leaf can open an additions node whose subtree builds a second message appended to the first, and
 * every node reports its path and message fields as analytics properties.
 */
package com.cymenex.models;

import android.content.Context;

import com.amazon.insights.ABTestClient;
import com.amazon.insights.InsightsCallback;
import com.amazon.insights.VariationSet;
import com.amazon.insights.error.InsightsError;
import com.cymenex.app.util.Strings;
import com.cymenex.server.DownloadTask;
import com.cymenex.settings.AWSettings;
import com.cymenex.settings.AWUserSettings;
import com.cymenex.util.AWException;
import com.cymenex.util.AWLog;
import com.cymenex.util.Analytics;
import com.splunk.mint.Mint;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Taxonomy {
    /**
     * Set by each load; the download callback may replace an instance getTaxonomy already loaded
     * from the asset, and nodes built earlier keep pointing at the instance that made them.
     */
    private static Taxonomy sharedTaxonomy;
    static DownloadTask downloader;

    /**
     * Maps each tag name, as matched by tagPattern, to the option list that stands in for it.
     */
    private JSONObject substitutions;
    /**
     * Root option lists; messages and replies get the user's folder merged in, and messages is
     * also reused under every additions node with additions put ahead of it.
     */
    private JSONArray messages;
    private JSONArray replies;
    private JSONArray additions;

    private static boolean ALWAYS_USE_LOCAL_TAXONOMY = false;

    /**
     * One position in the tree: a node is a leaf when options is null, accumulated is the text
     * built so far and may still hold a tag waiting for a child's value, and baseMessage is set
     * only at and below an additions node, where it holds the finished message the addition is
     * appended to.
     */
    public class Node {
        private JSONArray options;
        private Taxonomy taxonomy;
        private String baseMessage;
        private String accumulated;
        private String debugPath;
        private String display;
        private Node parent;
        /**
         * Stays -1 until setListIndex records the node's place in a shown list; it is used only as
         * an analytics value.
         */
        private int listIndex = -1;

        //Designated initializer
        public Node(Taxonomy taxonomy, Node parent, JSONArray options, String baseMessage, String accumulated, String debugPath, String display) {
            this.taxonomy = taxonomy;
            this.options = options;
            this.baseMessage = baseMessage;
            this.accumulated = accumulated;
            this.debugPath = debugPath;
            this.display = display;
            this.parent = parent;
            // Inflation runs only here, so options added later through prependOptions are not
            // expanded.
            this.inflateSubstitutions();
        }

        public void setListIndex(int index) {
            this.listIndex = index;
        }

        /**
         * Splices whole-tag options in place: with substitutions {"time": ["5 min", "10 min"]},
         * options ["<time>", "Soon"] become ["5 min", "10 min", "Soon"]. A string that merely
         * contains a tag, such as "in <time>", is kept and later becomes a tag node in createNode.
         */
        private void inflateSubstitutions() {
            if (this.options == null) return;

            JSONArray newOptions = new JSONArray();
            for (int i = 0; i < this.options.length(); i++) {
                try {
                    Object o = this.options.get(i);
                    if (o instanceof String) {
                        String s = (String)o;
                        Matcher m = tagPattern.matcher(s);
                        // Needs a tag plus a leading '<' and trailing '>'; the tag used is the
                        // first one matched.
                        boolean inflate = m.find() && s.startsWith("<") && s.endsWith(">");
                        if (inflate) {
                            String tag = m.group(1);
                            JSONArray inflatedOptions = Taxonomy.this.substitutions.getJSONArray(tag);
                            for (int j = 0; j < inflatedOptions.length(); j++) {
                                newOptions.put(newOptions.length(), inflatedOptions.get(j));
                            }
                        }
                        else {
                            newOptions.put(newOptions.length(), s);
                        }
                    }
                    else {
                        newOptions.put(newOptions.length(), o);
                    }
                } catch (JSONException e) {
                    // A tag missing from substitutions throws here, so that one option is logged
                    // and dropped while the rest are still copied.
                    AWException.log(e);
                }
            }
            this.options = newOptions;
        }

        /**
         * True when any ancestor is a leaf, which is the case once createAdditionsNode has been
         * called on a leaf and the user walks below the '+' node it returns.
         */
        public boolean isAddition() {
            Node it = this.parent;
            while (it != null) {
                if (it.isLeaf())
                    return true;
                it = it.parent;
            }
            return false;
        }

        /**
         * Only nodes made from tag-free string options are leaves; folders, tag nodes and the '+'
         * node all carry options.
         */
        public boolean isLeaf() {
            return this.options == null;
        }

        public boolean isRoot() {
            return this.parent == null;
        }

        /**
         * The root is 0 and a child of the root is 1.
         */
        public int depthInTree() {
            int depth = 0;
            Node node = this.parent;
            while (node != null) {
                depth += 1;
                node = node.parent;
            }
            return depth;
        }

        /**
         * Checks this node and every ancestor, so the user's folder itself and everything under it
         * count.
         */
        public boolean isUserDefined() {
            Node node = this;
            while (node != null) {
                if (USER_FOLDER_NAME.equals(node.display))
                    return true;
                node = node.parent;
            }
            return false;
        }

        public String getDisplay() {
            // Only the first tag becomes '...', e.g. 'in <num> min' shows as 'in ... min'.
            return this.display.replaceFirst(tagPattern.pattern(), "...");
        }

        /**
         * A folder: it has options and its name has no tag, unlike a tag node whose options come
         * from substitutions.
         */
        public boolean isCategory() {
            Matcher m = tagPattern.matcher(this.display);
            return !this.isLeaf() && !m.find();
        }

        public String getAccumulated() {
            return this.accumulated;
        }

        public String getDebugPath() {
            return this.debugPath;
        }

        public String getPath() {
            // Replaces every tag and drops the first character, the '/' that every non-root path
            // starts with because the root's path is empty; e.g. '/Late/in <num> min' gives
            // 'Late/in ... min'.
            return this.debugPath.replaceAll(tagPattern.pattern(), "...").substring(1);
        }

        /**
         * lastLeaf is overwritten while climbing, so it ends at the highest leaf or tag node below
         * the root, and the path of that node's parent is returned; for '/Work/Late/in <num>
         * min/5' that is '/Work/Late', and with no such node the result is ''.
         */
        public String getBaseMessageFolders() {
            Node it = this;
            Node lastLeaf = null;
            while (it.parent != null) {
                if (it.isLeaf() || it.isDotDotDotNode())
                    lastLeaf = it;
                it = it.parent;
            }
            if (lastLeaf == null || lastLeaf.parent == null)
                return "";
            else
                return lastLeaf.parent.getDebugPath();
        }

        /**
         * Collects folder names between this node and the additions node, which is the first
         * ancestor whose parent is a leaf; the '+' node and tag nodes are left out. Names are
         * joined top down with a trailing '/', e.g. '+' > 'Mood' > 'Happy' called on 'Happy' gives
         * 'Mood/'. With no leaf above, the walk stops below the root.
         */
        public String getAdditionFolders() {
            Node it = this.parent;
            ArrayList<Node> nodes = new ArrayList<>();
            while (it != null && it.parent != null && !it.parent.isLeaf()) {
                if (!it.isDotDotDotNode()) {
                    nodes.add(it);
                }
                it = it.parent;
            }
            String folderNames = "";
            for (int i = nodes.size() - 1; i >= 0; i--)
                folderNames += nodes.get(i).getDisplay() + "/";
            return folderNames;
        }

        private String getRootCategoryName() {
            Node it = this;
            String name = "<none>";
            while (it.parent != null) {
                if (!it.isLeaf() && !it.isDotDotDotNode()) {
                    name = it.getDisplay();
                }
                it = it.parent;
            }
            return name;
        }

        public boolean isDotDotDotNode() {
            Matcher m = tagPattern.matcher(this.display);
            return m.find();
        }

        public boolean hasDotDotDotInPath() {
            Node it = this;
            while (it != null) {
                if (it.isDotDotDotNode())
                    return true;
                it = it.parent;
            }
            return false;
        }

        /**
         * Below an additions node accumulated holds just the addition's text, while baseMessage
         * holds the main message.
         */
        private String getAdditionMessage() {
            if (this.baseMessage != null)
                return this.accumulated;
            return null;
        }

        /**
         * Counts leaf ancestors, so each additions node opened from a leaf adds one.
         */
        private int getNumAdditions() {
            int count = 0;
            Node it = this.parent;
            while (it != null) {
                if (it.isLeaf())
                    count++;
                it = it.parent;
            }
            return count;
        }

        /**
         * Like getRootCategoryName but stops at the additions node, so it names the topmost folder
         * inside the additions subtree.
         */
        private String getAdditionRootCategoryName() {
            Node it = this;
            String name = "<none>";
            while (it.parent != null && !it.parent.isLeaf()) {
                if (!it.isLeaf() && !it.isDotDotDotNode()) {
                    name = it.getDisplay();
                }
                it = it.parent;
            }
            return name;
        }

        private String getMessageWithoutAddition() {
            if (this.baseMessage != null)
                return this.baseMessage;
            return this.accumulated;
        }

        /**
         * Adds a period unless the main message already ends in '.', '?', ':' or ','. E.g.
         * 'Running late' and 'Sorry' give 'Running late. Sorry', while 'Are you free?' and 'Call
         * me' give 'Are you free? Call me'.
         */
        public String getFullMessage() {
            String message;
            if (this.baseMessage != null) {
                String fullMessage = this.baseMessage;
                if (!fullMessage.endsWith(".") && !fullMessage.endsWith("?") && !fullMessage.endsWith(":") && !fullMessage.endsWith(","))
                    fullMessage += ".";
                message = fullMessage + " " + this.accumulated;
            }
            else {
                message = this.accumulated;
            }
            return message;
        }


        /**
         * Addition fields are written only below an additions node and message fields only for
         * leaves, so for other nodes those keys stay unset.
         */
        public void storeAnalyticsProperties(JSONObject properties) throws JSONException {
            boolean isAddition = this.isAddition();

            properties.put("Tax Taxonomy Name", taxonomyName);
            properties.put("Tax Approach Name", approachName);
            properties.put("Tax Is ... Node", this.isDotDotDotNode());
            properties.put("Tax Path Contains ...", this.hasDotDotDotInPath());
            properties.put("Tax Version", version);

            properties.put("Tax Path", this.getDebugPath());
            properties.put("Tax Folders", this.getBaseMessageFolders());
            properties.put("Tax Node Name", this.getDisplay());
            properties.put("Tax User Defined Node", this.isUserDefined());

            properties.put("Tax Is Root Node", this.isRoot());
            properties.put("Tax Node Depth In Tree", this.depthInTree());
            properties.put("Tax Root Category", this.getRootCategoryName());

            properties.put("Tax Has Addition", isAddition);
            properties.put("Tax List Index", this.listIndex);

            properties.put("Tax Num Additions", this.getNumAdditions());
            if (isAddition) {
                properties.put("Tax Addition Folders", this.getAdditionFolders());
                properties.put("Tax Addition Root Category", this.getAdditionRootCategoryName());
            }

            if (this.isLeaf()) {
                if (isAddition)
                    properties.put("Tax Addition Message", this.getAdditionMessage());
                properties.put("Tax Message", this.getMessageWithoutAddition());
                properties.put("Tax Full Message", this.getFullMessage());
            }
        }

        /**
         * Builds a child from one option. A string fills the first tag of the parent's text, e.g.
         * 'Running <time> late' with '5 min' gives 'Running 5 min late', and becomes the text
         * itself when nothing is accumulated yet. If the string has its own tag, its substitution
         * list becomes the child's options so the user picks that value next; otherwise the child
         * is a leaf.
         */
        private Node createNode(String accumulated, Object data) throws JSONException {
            Node node;

            if (data instanceof String) {
                String leafString = (String)data;
                String newAccumulated = leafString;
                if (accumulated != null) {
                    // If accumulated has no tag, replaceFirst leaves it unchanged and this
                    // option's text is not added.
                    newAccumulated = accumulated.replaceFirst(tagPattern.pattern(), newAccumulated);
                }
                Matcher m = tagPattern.matcher(leafString);
                if (m.find()) {
                    String tag = m.group(1);
                    // A tag missing from substitutions throws JSONException here, which
                    // getChildren catches.
                    node = new Node(this.taxonomy, this, Taxonomy.this.substitutions.getJSONArray(tag), this.baseMessage, newAccumulated, this.debugPath + "/" + leafString, leafString);
                }
                else {
                    node = new Node(this.taxonomy, this, null, this.baseMessage, newAccumulated, this.debugPath + "/" + leafString, leafString);
                }
            }
            else if (data instanceof JSONObject) {
                JSONObject jo = (JSONObject) data;
                // Only the first key is read; a folder name with a tag is filled into the text
                // like a string option, while a plain folder name adds no text.
                String key = jo.keys().next();
                Matcher m = tagPattern.matcher(key);
                String nodeAccumulated = accumulated;
                if (m.find()) {
                    nodeAccumulated = key;
                    if (accumulated != null) {
                        nodeAccumulated = accumulated.replaceFirst(tagPattern.pattern(), nodeAccumulated);
                    } else {
                        nodeAccumulated = key;
                    }
                }
                node = new Node(this.taxonomy, this, jo.getJSONArray(key), this.baseMessage, nodeAccumulated, this.debugPath + "/" + key, key);
            }
            else {
                // Any other value, such as a number or nested array, ends getChildren's loop.
                throw new JSONException("Malformed taxonomy file");
            }

            return node;
        }

        /**
         * Precondition: the node is not a leaf, since a leaf's options are null. A fresh list is
         * built on each call; if one option fails, the children built before it are returned and
         * the rest are dropped.
         */
        public List<Node> getChildren() {
            List<Node> rv = new ArrayList<>(this.options.length());
            try {
                for (int i = 0; i < this.options.length(); i++) {
                    rv.add(createNode(this.accumulated, this.options.get(i)));
                }
            } catch (JSONException e) {
                AWException.log(e);
            }
            return rv;
        }

        /**
         * Puts the given strings ahead of the current options in a new array, leaving the array
         * the node held before unchanged; null or empty input does nothing.
         */
        public void prependOptions(ArrayList<String> addOptions) {
            if (addOptions == null || addOptions.size() <= 0) {
                return;
            }

            JSONArray newArr = new JSONArray();
            for (String o : addOptions) {
                newArr.put(o);
            }
            for (int i = 0; i < this.options.length(); i++) {
                try {
                    newArr.put(this.options.get(i));
                } catch (JSONException e) {
                    AWException.log(e);
                }
            }
            this.options = newArr;
        }

        /**
         * Same as above for a JSON array, used to put the additions list ahead of the messages in
         * an additions node.
         */
        public void prependOptions(JSONArray addOptions) {
            if (addOptions == null || addOptions.length() <= 0) {
                return;
            }

            JSONArray newArr = new JSONArray();
            for (int i = 0; i < addOptions.length(); i++) {
                try {
                    newArr.put(addOptions.get(i));
                } catch (JSONException e) {
                    AWException.log(e);
                }
            }
            for (int i = 0; i < this.options.length(); i++) {
                try {
                    newArr.put(this.options.get(i));
                } catch (JSONException e) {
                    AWException.log(e);
                }
            }
            this.options = newArr;
        }

        /**
         * Makes the '+' node hung from this one: its baseMessage is this node's full message and
         * its text starts empty, so the next leaf picked below it supplies only the addition.
         */
        public Node createAdditionsNode() {
            Node additionsNode = new Node(this.taxonomy, this, messages, getFullMessage(), null, this.debugPath + "/+", "+");
            additionsNode.prependOptions(this.taxonomy.additions);
            return additionsNode;
        }
    }

    /**
     * Filled from optional keys in the file, keeping these defaults when absent, and written into
     * every node's analytics properties.
     */
    private int version = 0;
    private String taxonomyName = "(null)";
    private String approachName = "(null)";

    /**
     * A tag is lowercase letters in angle brackets, e.g. '<time>' with group 1 'time'; '<Time>'
     * does not match.
     */
    private static Pattern tagPattern = Pattern.compile("<([a-z]+)>");

    /**
     * A file that is malformed or lacks a required key is logged and thrown on, so no instance
     * with missing lists is made and a failed download falls back to the bundled file. Any other
     * failure is only logged.
     */
    private Taxonomy(Context ctx, InputStream stream) {
        try {
            String json = Strings.toString(stream, "{}");
            JSONObject root = new JSONObject(json);

            this.substitutions = root.getJSONObject("substitutions");
            this.messages = root.getJSONArray("messages");
            this.replies = root.getJSONArray("replies");
            this.additions = root.getJSONArray("additions");
            this.version = root.optInt("version", 0);
            this.taxonomyName = root.optString("taxonomyName", "(null)");
            this.approachName = root.optString("approachName", "(null)");

            // Must come after the reads above, since both calls merge into messages and replies.
            insertQuickMessages(ctx);
            insertQuickReplies(ctx);

            Analytics.setPersistentProperty("Taxonomy", this.taxonomyName);
            Analytics.setPersistentProperty("Taxonomy Approach", this.approachName);

            JSONObject superProp = new JSONObject();
            superProp.put("Taxonomy", this.taxonomyName);
            superProp.put("Taxonomy Approach", this.approachName);
            Analytics.setSuperProperties(superProp);
        }
        catch (JSONException e) {
            AWException.log(e);
            throw new RuntimeException(e);
        }
        catch (Exception e) {
            AWException.log(e);
        }
    }

    /**
     * Re-merges the user's saved messages and replies; because the merge first drops the old
     * folder of the same name, repeated calls do not stack copies. Nodes already built keep their
     * own option arrays.
     */
    public static void reloadUserDefinedMessages(Context c) {
        if (sharedTaxonomy != null) {
            sharedTaxonomy.insertQuickMessages(c);
            sharedTaxonomy.insertQuickReplies(c);
        }
    }

    /**
     * If the asset can't be opened the error is logged and the null stream is still passed on.
     */
    private static void initWithLocalFile(Context c) {
        InputStream stream = null;
        try {
            stream = c.getAssets().open("taxonomy.json");
        } catch (IOException e) {
            AWException.log(e);
        }
        sharedTaxonomy = new Taxonomy(c, stream);
    }

    /**
     * Hands DownloadTask the external files path, a file name and the URL; a null result, a failed
     * load or a cancel each fall back to the bundled asset.
     */
    private static void initWithUrl(final Context c, final String url) {
        downloader = new DownloadTask() {
            @Override
            protected void onPostExecute(File file) {
                if (file != null) {
                    try {
                        InputStream inputStream = new FileInputStream(file);
                        // Replaces any instance already loaded, e.g. by getTaxonomy while the
                        // download ran.
                        sharedTaxonomy = new Taxonomy(c, inputStream);
                    } catch (Exception e) {
                        AWException.log(e);
                        initWithLocalFile(c);
                    }
                }
                else {
                    initWithLocalFile(c);
                    Mint.logEvent("Failed downloading taxonomy");
                }
            }
            @Override
            protected void onCancelled() {
                initWithLocalFile(c);
            }
        };
        downloader.execute(c.getExternalFilesDir(null).getAbsolutePath(), "downloadedTaxonomy", url);
    }

    /**
     * Picks the source from the 'url' variable of the TaxonomyPebble test: null or 'local' loads
     * the asset, anything else is downloaded, and errors or exceptions also load the asset. The
     * result comes through a callback, so getTaxonomy can run before it.
     */
    public static void init(final Context c) {
        ABTestClient abTestClient = Analytics.getABTestClient();
        abTestClient.getVariations("TaxonomyPebble").setCallback(new InsightsCallback<VariationSet>() {
            @Override
            public void onComplete(VariationSet variationSet) {
                try {
                    String url = variationSet.getVariation("TaxonomyPebble").getVariableAsString("url", null);
                    if (url == null || url.equals("local")) {
                        initWithLocalFile(c);
                    }
                    else {
                        initWithUrl(c, url);
                    }
                }
                catch (Exception e) {
                    initWithLocalFile(c);
                    return;
                }
            }

            @Override
            public void onError(InsightsError error) {
                super.onError(error);
                initWithLocalFile(c);
            }
        });
    }

    /**
     * Loads the bundled asset on first use when init has not produced an instance yet; a later
     * init result replaces it.
     */
    public static Taxonomy getTaxonomy(Context c) {
        if (sharedTaxonomy == null) {
            initWithLocalFile(c);
        }
        return sharedTaxonomy;
    }

    static boolean sInflate = false;

    private static final String USER_FOLDER_NAME = "SHORTCUTS";

    /**
     * Puts a folder of the user's messages first and removes any existing single-key folder with
     * the same name. An empty list only removes that folder; a null list returns the original
     * array as it is.
     */
    private JSONArray insertUserDefinedMessages(Context ctx, String folderName, JSONArray origMessages, ArrayList<String> userMessages) {
        JSONArray returnArr = new JSONArray();
        if (userMessages != null) {
            JSONArray jsonArray = new JSONArray();
            for (String msg : userMessages) {
                jsonArray.put(msg);
            }

            try {
                JSONObject quickMessageObj = new JSONObject();
                quickMessageObj.put(folderName, jsonArray);
                if (jsonArray.length() > 0) {
                    returnArr.put(0, quickMessageObj);
                }

                for (int i = 0; i < origMessages.length(); i++) {
                    Object obj = origMessages.get(i);
                    if (obj instanceof JSONObject) {
                        JSONObject jsonObj = (JSONObject) obj;
                        // Only single-key objects count as folders, matching createNode, which
                        // reads one key.
                        if (jsonObj.length() == 1) {
                            String key = jsonObj.names().getString(0);
                            if (folderName.equals(key))
                                continue;
                        }
                    }
                    returnArr.put(origMessages.get(i));
                }
            }
            catch (JSONException e) {
                AWException.log(e);
            }
        } else {
            returnArr = origMessages;
        }

        return returnArr;
    }

    private void insertQuickMessages(Context ctx) {
        messages = insertUserDefinedMessages(ctx, USER_FOLDER_NAME, messages, AWSettings.getSmsSettings(ctx).quickMessages);
    }

    private void insertQuickReplies(Context ctx) {
        replies = insertUserDefinedMessages(ctx, USER_FOLDER_NAME, replies, AWUserSettings.getResponsesSMS().generalResponses);
    }

    /**
     * Walks the whole tree depth first, expanding every folder and tag node, and logs each leaf
     * with its text and path.
     */
    private void debugNodes(Node root) {
        String desc = root.getAccumulated();
        if (desc == null)
            desc = "<null>";
        if (!root.isLeaf()) {
            List<Node> children = root.getChildren();
            for (Node child : children) {
                debugNodes(child);
            }
        }
        else {
            AWLog.d("Leaf node " + desc + " (path:'" + root.getDebugPath() + "')");
        }
    }

    /**
     * Each call builds a new root with an empty path and display, so child paths start with '/'
     * and changes made to one root do not reach another.
     */
    public Node getRootMessages() {
        return new Node(this, null, this.messages, null, null, "", "");
    }

    public Node getRootReplies(ArrayList<String> contextualReplies) {
        Node rootNode = new Node(this, null, this.replies, null, null, "", "");
        // These replies are not expanded as substitutions; an entry with a tag becomes a tag node
        // when its children are built.
        rootNode.prependOptions(contextualReplies);
        return rootNode;
    }

    /**
     * Flags and counters that callers set directly and write out with storeAnalyticsProperties.
     */
    public static class UserBehaviorStats {
        public boolean sentMessage = false;
        public boolean openedOnPhone = false;
        public int numTaxonomyNodesVisited = 0;
        public int numMessageConfirmationViews = 0;
        public boolean firstLaunchEver = false;
        public boolean reply = false;
        public boolean openedAdditions = false;

        public UserBehaviorStats(boolean reply, boolean firstLaunchEver) {
            this.firstLaunchEver = firstLaunchEver;
            this.reply = reply;
        }

        public void storeAnalyticsProperties(JSONObject properties) throws JSONException {
            // The first-launch flag goes under a reply key or a send key depending on reply.
            properties.put(this.reply ? "Tax First Reply Launch" : "Tax First Send Launch", this.firstLaunchEver);
            properties.put("Tax Reply", this.reply);
            properties.put("Tax Sent Message", this.sentMessage);
            properties.put("Tax Opened On Phone", this.openedOnPhone);
            properties.put("Tax Opened Additions", this.openedAdditions);
            properties.put("Tax Nodes Visited", this.numTaxonomyNodesVisited);
            properties.put("Tax Confirmation Views", this.numMessageConfirmationViews);
        }
    }

}
