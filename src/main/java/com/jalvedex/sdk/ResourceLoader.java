/*
 * Builds drawables, bitmaps and whole view trees in code, plus integer view ids and localized
 * strings, for the SDK's screens. A name is checked first against the list of drawables built from
 * colors, then against the nine-patch list, which loads name.9.png with its padding rect, and
 * otherwise name.png is loaded from /assets/drawables on the classpath. Decoded bitmaps go into
 * one shared cache, so a name is decoded again only while it is missing from the cache. layout
 * assembles each named screen from standard widgets and SDK views, and draws its child ids from
 * the same name-to-id map that id and myId read, so code that later looks a child up by name gets
 * the id the layout set.
 */
package com.jalvedex.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ResourceLoader {

    /**
     * Names drawn from colors or gradients in code with no asset file; drawable checks this list
     * before any other.
     */
    private static final List<String> customDrawableNames = Arrays.asList(
	"friendtop", "line", "title", "title2", "grouptop", "circle", "bubble_self", "bubble_friend");
    
    /**
     * Names loaded from a .9.png with padding, which drawable turns into a NinePatchDrawable;
     * every other name not in the custom list is read as a plain .png.
     */
    private static final List<String> ninePatchNames = Arrays.asList(
	"hori_btn_hover_left", "hori_btn_hover_right", "hori_btn_hover", "hori_btn_left", "hori_btn_right", "hori_btn", "toast_bg", 
	"alert_button", "alert_button_pressed", "alert_button_selected",
	"dialog_bg", "dialog_title_bg", "message_title_bg", "message_body_bg");
    
    /**
     * One name-to-id registry for the whole process; once given, a name keeps its id.
     */
    private static final HashMap<String, Integer> resourceIds = new HashMap<String, Integer>(100);
    /**
     * Next id to hand out; the first new name gets 32, the next 33, and so on.
     */
    private static int nextResourceId = 32;
    /**
     * Shared cache of decoded bitmaps used by both branches of bitmap.
     */
    private static final BitmapCache bitmapCache = new BitmapCache(50);

    public static Bitmap bitmap(String name, Rect rect) {
	Bitmap bitmap = null;
	// Nine-patch names go through the cache together with the rect, plain names by name only.
	if (ninePatchNames.contains(name)) {
	    bitmap = bitmapCache.get(name, rect);
	    if (bitmap == null) {
		// BitmapFactory fills an out-padding rect and sets it to -1 on all sides when the image
		// has no padding, so a rect is needed even if the caller passed null; in that case the
		// caller never sees the values.
		if (rect == null) {
		    rect = new Rect(-1, -1, -1, -1);
		}
		InputStream is = ResourceLoader.class.getResourceAsStream("/assets/drawables/" + name + ".9.png");
		bitmap = BitmapFactory.decodeStream(is, rect, null);
		IoUtils.close(is);
		// Each side is passed through AndroidUtils.rp before caching, so the cached rect and the
		// caller's rect hold converted values, not the raw padding from the file.
		rect.left = AndroidUtils.rp(rect.left);
		rect.top = AndroidUtils.rp(rect.top);
		rect.right = AndroidUtils.rp(rect.right);
		rect.bottom = AndroidUtils.rp(rect.bottom);
		// A failed decode is not cached, so the next call tries the asset again.
		if (bitmap != null) {
		    bitmapCache.put(name, bitmap, rect);
		}
	    }
	    if (bitmap == null) {
		IoUtils.logger.e("Failed to get 9-patch image: %s", name);
	    }
	} else {
	    // Plain names load name.png, with no padding read.
	    bitmap = bitmapCache.get(name);
	    if (bitmap == null) {
		InputStream is = ResourceLoader.class.getResourceAsStream("/assets/drawables/" + name + ".png");
		bitmap = BitmapFactory.decodeStream(is);
		IoUtils.close(is);
		if (bitmap != null) {
		    bitmapCache.put(name, bitmap);
		}
	    }
	    if (bitmap == null) {
		IoUtils.logger.e(new Exception(), "Failed to get image: " + name);
	    }
	}
	return bitmap;
    }
    
    /**
     * The context is not used; the result is the same as drawable(name).
     */
    public static Drawable drawable(Context context, String name) {
	return drawable(name);
    }
    
    public static Drawable drawable(String name) {
	return drawable(name, false);
    }
    
    /**
     * wrap matters only for plain bitmaps, giving a BitmapWrapperDrawable instead of a
     * BitmapDrawable; custom and nine-patch names ignore it.
     */
    public static Drawable drawable(String name, boolean wrap) {
	Drawable drawable = null;
	try {
	    if (customDrawableNames.contains(name)) {
		// Each custom branch builds a new drawable on every call; none of these are cached.
		if ("friendtop".equals(name)) {
		    drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#d7dbe4"),Color.parseColor("#c5c8cf"),Color.parseColor("#b4b6bb")});
		} else if ("line".equals(name)) {
		    drawable = new ColorDrawable(Color.parseColor("#BDBABD"));
		} else if ("title".equals(name)) {
		    drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#f5c31e"),Color.parseColor("#dd9917"),Color.parseColor("#c26b0f")});
		} else if ("grouptop".equals(name)) {
		    drawable = new ColorDrawable(Color.parseColor("#E8E7E4"));
		} else if ("circle".equals(name)) {
		    // A red oval with no set size.
		    GradientDrawable gd = new GradientDrawable();
		    gd.setShape(GradientDrawable.OVAL);
		    gd.setColor(Color.RED);
		    drawable = gd;
		} else if ("bubble_self".equals(name)) {
		    drawable = new GradientBubbleDrawable(GradientDrawable.Orientation.TOP_BOTTOM,  new int[]{Color.parseColor("#befae7"),Color.parseColor("#a7ffce"),Color.parseColor("#7af2b0")});
		} else if ("bubble_friend".equals(name)) {
		    drawable = new GradientBubbleDrawable(GradientDrawable.Orientation.TOP_BOTTOM,  new int[]{Color.parseColor("#f9fdc0"),Color.parseColor("#efffa7"),Color.parseColor("#e3f27a")});
		} else {
		    IoUtils.logger.e("unknown customized drawable: %s", name);
		}
	    } else if (ninePatchNames.contains(name)) {
		// Filled by bitmap with the padding read from the .9.png and then converted, and handed to
		// NinePatchDrawable as its padding.
		Rect rect = new Rect(-1, -1, -1, -1);
		Bitmap bitmap = bitmap(name, rect);
		if (bitmap != null) {
		    // The chunk comes from the decoded .9.png itself, so it is present only when the file
		    // holds nine-patch data.
		    drawable = new NinePatchDrawable(bitmap, bitmap.getNinePatchChunk(), rect, name);
		}
	    } else {
		Bitmap bitmap = bitmap(name, null);
		if (bitmap != null) {
		    drawable = wrap ? new BitmapWrapperDrawable(bitmap) : new BitmapDrawable(bitmap);
		}
	    }
	} catch (Exception e) {
	    // Any exception while building is logged and leaves drawable null, so the caller gets null
	    // instead of the exception.
	    IoUtils.logger.e("Failed to create drawable: %s. %s", name, e);
	}
	// Every failure path ends here, so callers must be ready for a null return.
	if (drawable == null) {
	    IoUtils.logger.e(new Exception(), "no drawable for " + name);
	}
	return drawable;
    }
    
    /**
     * Never allocates: an unknown name is logged and gives 0, unlike the layouts, which allocate
     * ids as they go.
     */
    public static int id(String name) {
	return myId(name, false);
    }
    
    /**
     * Builds the named view tree in code and returns null for an unknown name. Child ids come from
     * myId, so a name keeps its id across calls and layouts.
     */
    public static View layout(Context context, String name) {
	View view = null;
	if ("list_dialog".equals(name)) {
	    ListView listView = new ListView(context);
	    view = listView;
	    listView.setId(myId("list_dialog_listview"));
	    // A cache color hint of 0 is fully transparent.
	    listView.setCacheColorHint(0x00000000);
	    listView.setDivider(context.getResources().getDrawable(android.R.drawable.divider_horizontal_bright));
	    listView.setVerticalScrollBarEnabled(true);
	} else if ("list_item_3_part".equals(name)) {
	    LinearLayout row = new LinearLayout(context);
	    view = row;
	    row.setMinimumHeight(AndroidUtils.rp(row.getContext(), AndroidUtils.rp(24)));
	    row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    ImageView header = new ImageView(context);
	    header.setId(myId("list_item_3_header"));
	    header.setLayoutParams(new LinearLayout.LayoutParams(AndroidUtils.rp(header.getContext(), AndroidUtils.rp(48)), AndroidUtils.rp(header.getContext(), AndroidUtils.rp(48))));
	    // Header and accessory start hidden; whoever fills the row must make them visible.
	    header.setVisibility(View.GONE);
	    row.addView(header);
	    
	    TextView content = new TextView(context);
	    content.setId(myId("list_item_3_content"));
	    content.setTextAppearance(context, android.R.style.TextAppearance_Medium);
	    content.setGravity(Gravity.CENTER_VERTICAL);
	    // MARQUEE ellipsize applies only to this variant; the inverse row leaves the default.
	    content.setEllipsize(TextUtils.TruncateAt.MARQUEE);
	    content.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    row.addView(content);
	    
	    ImageButton accessory = new ImageButton(context);
	    accessory.setId(myId("list_item_3_accessory"));
	    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
	    // With a FILL_PARENT height the accessory fills the row height; gravity places it at the
	    // right.
	    param.gravity = Gravity.RIGHT;
	    accessory.setLayoutParams(param);
	    accessory.setVisibility(View.GONE);
	    row.addView(accessory);
	} else if ("list_item_3_part_inverse".equals(name)) {
	    // Same children and ids as list_item_3_part, so code that finds the header, content and
	    // accessory by id works on either row; the row here gets no layout params and its text
	    // uses the inverse appearance.
	    LinearLayout row = new LinearLayout(context);
	    view = row;
	    row.setMinimumHeight(AndroidUtils.rp(row.getContext(), AndroidUtils.rp(24)));
	    ImageView header = new ImageView(context);
	    header.setId(myId("list_item_3_header"));
	    header.setLayoutParams(new LinearLayout.LayoutParams(AndroidUtils.rp(header.getContext(), AndroidUtils.rp(48)), AndroidUtils.rp(header.getContext(), AndroidUtils.rp(48))));
	    header.setVisibility(View.GONE);
	    row.addView(header);
	    
	    TextView content = new TextView(context);
	    content.setId(myId("list_item_3_content"));
	    content.setTextAppearance(context, android.R.style.TextAppearance_Medium_Inverse);
	    content.setGravity(Gravity.CENTER_VERTICAL);	    
	    content.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    row.addView(content);
	    
	    ImageButton accessory = new ImageButton(context);
	    accessory.setId(myId("list_item_3_accessory"));
	    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
	    param.gravity = Gravity.RIGHT;
	    accessory.setLayoutParams(param);
	    accessory.setVisibility(View.GONE);
	    row.addView(accessory);
	} else if ("multilayout".equals(name)) {
	    FrameLayout frame = new FrameLayout(context);
	    view = frame;
	    frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    // A minimum width keeps the editor usable when the dialog would otherwise wrap it
	    // narrowly.
	    frame.setMinimumWidth(AndroidUtils.rp(context, AndroidUtils.rp(200)));
	    
	    EditText editor = new EditText(context);
	    editor.setId(myId("multitext"));
	    editor.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.FILL));
	    // Setting both lines and max lines to 8 fixes the editor at eight lines tall.
	    editor.setLines(8);
	    editor.setMaxLines(8);
	    editor.setTextAppearance(context, android.R.style.TextAppearance_Medium);
	    // Text starts at the top-left, as suits multi-line input.
	    editor.setGravity(Gravity.TOP | Gravity.LEFT);
	    frame.addView(editor);
	} else if ("title".equals(name)) {
	    LinearLayout viewGroup = new LinearLayout(context);
	    view = viewGroup;
	    viewGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    viewGroup.setOrientation(LinearLayout.VERTICAL);
	    // The root takes the id "title" while the label inside gets "title_text"; both are
	    // allocated here.
	    viewGroup.setId(myId("title"));
	    TextView titleLabel = new TextView(context);
	    titleLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, AndroidUtils.rp(titleLabel.getContext(), AndroidUtils.rp(24))));
	    titleLabel.setTextSize(13);
	    titleLabel.setBackgroundDrawable(drawable("title"));
	    titleLabel.setTextColor(Color.WHITE);
	    titleLabel.setGravity(Gravity.CENTER);
	    titleLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
	    titleLabel.setId(myId("title_text"));
	    viewGroup.addView(titleLabel);
	    // The label starts hidden; callers must show it once they set its text.
	    titleLabel.setVisibility(View.GONE);
	    // created but not attached to the layout
	    View splitter = new View(context);
	    splitter.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
	    splitter.setBackgroundDrawable(drawable(context, "line"));
	    // The splitter still takes an id in the registry even though it is not in the tree.
	    splitter.setId(myId("splitter"));
	} else if ("webbase".equals(name)) {
	    RelativeLayout viewGroup = new RelativeLayout(context);
	    view = viewGroup;
	    viewGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    // Returned empty, with only layout params and an id; children are added elsewhere.
	    viewGroup.setId(myId("webbase"));
	} else if ("webdialog".equals(name)) {
	    RelativeLayout viewGroup = new RelativeLayout(context);
	    view = viewGroup;
	    viewGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    viewGroup.setId(myId("webdialog"));
	} else if ("countrycode".equals(name)) {
	    LinearLayout viewGroup = new LinearLayout(context);
	    view = viewGroup;
	    viewGroup.setOrientation(LinearLayout.VERTICAL);
	    viewGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    LinearLayout searchPart = new LinearLayout(context);
	    searchPart.setOrientation(LinearLayout.HORIZONTAL);
	    // The search row is 51 before conversion, with the friendtop gradient behind it.
	    searchPart.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, AndroidUtils.rp(searchPart.getContext(), AndroidUtils.rp(51))));
	    searchPart.setBackgroundDrawable(drawable(context, "friendtop"));
	    viewGroup.addView(searchPart);
	    EditText editText = new EditText(context);
	    editText.setId(myId("searchname"));
	    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(AndroidUtils.rp(editText.getContext(), AndroidUtils
		    .rp(120)), AndroidUtils.rp(editText.getContext(), AndroidUtils.rp(40)));
	    // Weight 1 lets the search field grow into whatever width the two buttons leave, starting
	    // from its 120 base.
	    param.weight = 1;
	    param.gravity = Gravity.CENTER_VERTICAL;
	    editText.setLayoutParams(param);
	    editText.setHeight(40);
	    editText.setTextSize(16f);
	    searchPart.addView(editText);
	    ImageButton searchButton = new ImageButton(context, null, android.R.attr.buttonStyleSmall);
	    searchButton.setId(myId("searchbtn"));
	    // searchbtn is in neither list, so it loads searchbtn.png.
	    searchButton.setImageDrawable(drawable("searchbtn"));
	    LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(AndroidUtils.rp(36), AndroidUtils.rp(36));
	    btnParam.gravity = Gravity.CENTER_VERTICAL;
	    searchButton.setLayoutParams(btnParam);
	    searchPart.addView(searchButton);
	    Button cancelBtn = new Button(context, null, android.R.attr.buttonStyleSmall);
	    cancelBtn.setId(myId("cancelbtn"));
	    LinearLayout.LayoutParams cancelBtnParam = new LinearLayout.LayoutParams(AndroidUtils.rp(60), ViewGroup.LayoutParams.WRAP_CONTENT);
	    cancelBtnParam.gravity = Gravity.CENTER_VERTICAL;
	    cancelBtn.setLayoutParams(cancelBtnParam);
	    cancelBtn.setText("Cancel");
	    searchPart.addView(cancelBtn);
	    
	    ListView countryList = new ListView(context);
	    countryList.setId(myId("countries"));
	    countryList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    // The same "line" color drawable used for the other lists' dividers.
	    countryList.setDivider(drawable(context, "line"));
	    viewGroup.addView(countryList);
	} else if ("friend".equals(name)) {
	    LinearLayout mainLayout = new LinearLayout(context);
	    view = mainLayout;
	    mainLayout.setOrientation(LinearLayout.VERTICAL);
	    mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

	    ExpandableListView expListView = new ExpandableListView(context);
	    // The ExpandableListView gets the id friendlist and fills the whole screen under its
	    // parent.
	    expListView.setId(myId("friendlist"));
	    expListView.setDivider(drawable("line"));
	    expListView.setBackgroundColor(Color.WHITE);
	    // Opaque white, which matches the background set above.
	    expListView.setCacheColorHint(Color.WHITE);
	    mainLayout.addView(expListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	} else if ("imchat".equals(name)) {
	    LinearLayout mainLayout = new LinearLayout(context);
	    view = mainLayout;
	    mainLayout.setOrientation(LinearLayout.VERTICAL);
	    mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    // sub layout for top bar
	    ChatTopBar topView = new ChatTopBar(context);
	    topView.setId(myId("chat_top"));
	    // The top bar height goes through rp once, as the other sizes here do.
	    mainLayout.addView(topView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, AndroidUtils.rp(51)));
	    ListView msgList = new ListView(context);
	    msgList.setId(myId("messagelist"));
	    // With normal transcript mode the list scrolls to new items only if the last item is
	    // already in view, and stackFromBottom keeps a short list pinned to the bottom.
	    msgList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
	    msgList.setStackFromBottom(true);
	    msgList.setDividerHeight(AndroidUtils.rp(3));
	    // A transparent divider of height 3 leaves plain gaps between message rows.
	    msgList.setDivider(context.getResources().getDrawable(android.R.color.transparent));
	    msgList.setBackgroundColor(0xFFFFFFFF);
	    // An opaque white hint that matches the white background.
	    msgList.setCacheColorHint(0xFFFFFFFF);
	    // Weight 1 gives the message list all height left between the top bar and the 40-high
	    // input row.
	    mainLayout.addView(msgList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 1));
	    
	    // sub input layout
	    LinearLayout inputLayout = new LinearLayout(context);
	    ChatInputView txtInput = new ChatInputView(context);
	    txtInput.setId(myId("chatinput"));
	    // The hint comes from the localized string table through string.
	    txtInput.setHint(string("tapchat"));
	    txtInput.setTextColor(0xFF000000);
	    txtInput.setSingleLine(true);
	    // Weight 1 lets the text field take the width left after the emoticon button.
	    inputLayout.addView(txtInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT, 1));
	    
	    ImageButton emoticonBtn = new ImageButton(context);
	    emoticonBtn.setId(myId("emoticon_btn"));
	    // e0 is in neither list, so it loads e0.png, and wrap true yields a BitmapWrapperDrawable.
	    emoticonBtn.setImageDrawable(drawable("e0", true));
	    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    param.gravity = Gravity.CENTER;
	    inputLayout.addView(emoticonBtn, param);
	    mainLayout.addView(inputLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, AndroidUtils.rp(40)));
	} else if ("emoticon_panel".equals(name)) {
	    EmoticonGrid gridView = new EmoticonGrid(context);
	    view = gridView;
	    gridView.setId(myId("emoticon_grid"));
	    gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	} else if ("newsfeed_dialog".equals(name)) {
	    LinearLayout row = new LinearLayout(context);
	    view = row;
	    row.setPadding(AndroidUtils.rp(10), AndroidUtils.rp(15), AndroidUtils.rp(15), AndroidUtils.rp(10));
	    row.setOrientation(LinearLayout.HORIZONTAL);
	    NetworkImageView imageView = new NetworkImageView(context);
	    // myId with true allocates on first use, the same as the one-argument myId.
	    imageView.setId(myId("app_icon", true));
	    row.addView(imageView, new LinearLayout.LayoutParams(AndroidUtils.rp(45), AndroidUtils.rp(45)));
	    TextView contentView = new TextView(context);
	    contentView.setId(myId("newsfeed_content", true));
	    contentView.setTextSize(20);
	    contentView.setTextColor(0xFF000000);
	    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    param.leftMargin = AndroidUtils.rp(10);
	    param.weight = 1;
	    row.addView(contentView, param);
	} else if ("custom_dialog".equals(name)) {
	    LinearLayout dialogLayout = new LinearLayout(context);
	    view = dialogLayout;
	    dialogLayout.setOrientation(LinearLayout.VERTICAL);
	    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    // Here rp is applied once with the context, not nested as in the list rows.
	    dialogLayout.setMinimumWidth(AndroidUtils.rp(context, 290));
	    dialogLayout.setLayoutParams(layoutParams);
	    LinearLayout titleLayout = new LinearLayout(context);
	    titleLayout.setId(myId("dialog_title_content", true));
	    titleLayout.setOrientation(LinearLayout.HORIZONTAL);
	    titleLayout.setMinimumHeight(AndroidUtils.rp(32));
	    titleLayout.setBackgroundDrawable(drawable("dialog_title_bg"));
	    ImageView titleIcon = new ImageView(context);
	    titleIcon.setId(myId("dialog_icon", true));
	    // alert_icon_check is a plain png; callers can replace it through the dialog_icon id.
	    titleIcon.setImageDrawable(drawable("alert_icon_check"));
	    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(AndroidUtils.rp(30), AndroidUtils.rp(30));
	    param.gravity = Gravity.CENTER_VERTICAL;
	    titleLayout.addView(titleIcon, param);
	    TextView titleView = new TextView(context);
	    titleView.setId(myId("dialog_title", true));
	    titleView.setMinHeight(AndroidUtils.rp(32));
	    titleView.setTextColor(0xFF000000);
	    titleView.setTypeface(Typeface.DEFAULT_BOLD);
	    titleView.setTextSize(18);
	    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    titleParams.leftMargin = AndroidUtils.rp(5);
	    titleLayout.addView(titleView, titleParams);
	    dialogLayout.addView(titleLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    
	    LinearLayout contentLayout = new LinearLayout(context);
	    contentLayout.setId(myId("dialog_content", true));
	    ScrollView scrollView = new ScrollView(context);
	    scrollView.setId(myId("dialog_scroll", true));
	    // Padding sits on the scroll view, so the message text scrolls within it.
	    scrollView.setPadding(AndroidUtils.rp(14), AndroidUtils.rp(2), AndroidUtils.rp(10), AndroidUtils.rp(12));
	    contentLayout.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	    TextView textView = new TextView(context);
	    textView.setId(myId("dialog_message", true));
	    textView.setMinimumHeight(AndroidUtils.rp(60));
	    textView.setTextSize(20);
	    textView.setTextColor(0xFF000000);
	    textView.setGravity(Gravity.CENTER_VERTICAL);
	    // ScrollView extends FrameLayout, so its child takes FrameLayout params.
	    scrollView.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT));
	    LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    // The content block and the custom frame both carry weight 1, so they share any leftover
	    // height equally.
	    contentLayoutParams.weight = 1;
	    dialogLayout.addView(contentLayout, contentLayoutParams);
	    
	    FrameLayout customLayout = new FrameLayout(context);
	    customLayout.setId(myId("dialog_custom_content", true));
	    LinearLayout.LayoutParams customParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    customParams.weight = 1;
	    customParams.leftMargin = AndroidUtils.rp(10);
	    customParams.topMargin = AndroidUtils.rp(10);
	    customParams.rightMargin = AndroidUtils.rp(10);
	    customParams.bottomMargin = AndroidUtils.rp(10);
	    dialogLayout.addView(customLayout, customParams);
	    
	    LinearLayout buttonLayout = new LinearLayout(context);
	    buttonLayout.setId(myId("dialog_button_content", true));
	    buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
	    // The three buttons get equal weights for equal widths; only the first two get a right
	    // margin, so the row ends flush with its own margin.
	    Button positiveButton = CustomDialog.newButton(context, "dialog_button_positive");
	    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    buttonParams.weight = 1;
	    buttonParams.rightMargin = AndroidUtils.rp(10);
	    buttonLayout.addView(positiveButton, buttonParams);
	    Button neutralButton = CustomDialog.newButton(context, "dialog_button_neutral");
	    buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    buttonParams.weight = 1;
	    buttonParams.rightMargin = AndroidUtils.rp(10);
	    buttonLayout.addView(neutralButton, buttonParams);
	    Button negativeButton = CustomDialog.newButton(context, "dialog_button_negative");
	    buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    buttonParams.weight = 1;
	    buttonLayout.addView(negativeButton, buttonParams);
	    LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    buttonLayoutParams.leftMargin = AndroidUtils.rp(10);
	    buttonLayoutParams.rightMargin = AndroidUtils.rp(10);
	    buttonLayoutParams.bottomMargin = AndroidUtils.rp(5);
	    buttonLayoutParams.topMargin = AndroidUtils.rp(3);
	    dialogLayout.addView(buttonLayout, buttonLayoutParams);
	}
	// An unknown name is logged and gives null.
	if (view == null) {
	    IoUtils.logger.e("no layout for %s", name);
	}
	return view;
    }
    
    public static View layout(LayoutInflater layoutInflater, String name) {
	// The inflater is used only for its context; nothing is inflated from XML.
	return layout(layoutInflater.getContext(), name);
    }
    
    /**
     * Unlike the public id, this allocates, which is why layout never gets 0 for a child.
     */
    private static int myId(String name) {
	return myId(name, true);
    }

    /**
     * Allocates on a miss only when asked: if no name has been given an id yet, myId("a", true)
     * gives 32 and every later call for "a" also gives 32, while myId("b", false) for an unknown
     * "b" logs and gives 0 without storing anything.
     */
    public static int myId(String name, boolean allocate) {
	Integer id = resourceIds.get(name);
	if (id == null) {
	    if (allocate) {
		id = nextResourceId++;
		resourceIds.put(name, id);
	    } else {
		IoUtils.logger.e("no id for %s", name);
	    }
	}
	return id == null ? 0 : id;
    }

    /**
     * Passes straight to Localizer, the same source FriendList uses for its name.
     */
    public static String string(String name) {
	return Localizer.getString(name);
    }
}
