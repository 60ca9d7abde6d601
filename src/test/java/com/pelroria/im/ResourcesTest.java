package com.pelroria.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.pelroria.im.controller.HomeActivity;
import com.pelroria.im.drawable.SelectBackground;
import com.pelroria.im.model.Emoticon;
import com.pelroria.im.util.ResourceUtils;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	/**
	 * A short alias for the list id that list screens look up.
	 */
	private static final int LIST = android.R.id.list;

	// each layout the code inflates or sets, with the views the code looks up in it
	private static final int[][] SCREENS = {
		{ R.layout.activity_about, R.id.layout, R.id.title_bar, R.id.beejiveim, R.id.tagline, R.id.version, R.id.version_new,
			R.id.support, R.id.review, R.id.share, R.id.other, R.id.deviceid, R.id.copy, R.id.privacy, R.id.message_view },
		{ R.layout.activity_home, R.id.home_layout, R.id.fragment_main_container, R.id.ad_view_portrait, R.id.ad_view_landscape,
			R.id.title_bar, R.id.title_bar_right, R.id.fragment_container_right, R.id.home_layout_right,
			R.id.home_border_vertical, R.id.home_layout_left, R.id.message_view },
		{ R.layout.activity_settings, R.id.layout, R.id.title_bar, R.id.message_view, LIST },
		{ R.layout.activity_splash, R.id.layout, R.id.logolayout, R.id.logo, R.id.text, R.id.fragment, R.id.loading_text },
		{ R.layout.activity_welcome, R.id.container, R.id.layout, R.id.logo, R.id.innerLayout, R.id.welcome, R.id.outerLayout,
			R.id.message_view, R.id.shadow },
		{ R.layout.activity_location, R.id.layout, R.id.mapview, R.id.button, R.id.message_view },
		{ R.layout.activity_webview, R.id.layout, R.id.webview, R.id.message_view },
		{ R.layout.fragment_account_chooser, R.id.layout_account_chooser, R.id.layout, R.id.title_bar, R.id.title_text },
		{ R.layout.fragment_account_list, R.id.layout, R.id.list_layout, R.id.tip, R.id.button_bar },
		{ R.layout.fragment_add_account, R.id.top_text, R.id.username, R.id.password, R.id.description, R.id.host, R.id.port,
			R.id.ssl, R.id.save_button },
		{ R.layout.fragment_add_buddy, R.id.username, R.id.nickname, R.id.group, R.id.account },
		{ R.layout.fragment_buddy_groups, R.id.layout, R.id.groups_layout, R.id.message_view, R.id.title_bar },
		{ R.layout.fragment_buddy_info, R.id.layout, R.id.layout_buddy_info, R.id.avatar, R.id.name, R.id.service, R.id.online,
			R.id.nickname, R.id.group, R.id.status, R.id.subscription, R.id.display_name, R.id.profile, R.id.buddy_for,
			R.id.button_bar, R.id.nickname_label, R.id.group_label, R.id.status_label, R.id.display_name_label,
			R.id.subscription_label, R.id.profile_label },
		{ R.layout.fragment_buddy_list, LIST, android.R.id.empty, R.id.button_bar },
		{ R.layout.fragment_chat_list, LIST, android.R.id.empty, R.id.button_bar },
		{ R.layout.fragment_custom_status, R.id.layout, R.id.status_text, R.id.status_mode, R.id.button_delete, R.id.message_view,
			R.id.title_bar },
		{ R.layout.fragment_edit_account, R.id.layout, R.id.layout_edit_account, R.id.avatar, R.id.name, R.id.service,
			R.id.description, R.id.password, R.id.displayname, R.id.profile, R.id.privacy, R.id.resource, R.id.priority,
			R.id.host, R.id.port, R.id.ssl, R.id.button_bar, R.id.tip, R.id.note, R.id.password_label, R.id.resource_label,
			R.id.priority_label, R.id.host_label, R.id.ssl_label, R.id.port_label, R.id.privacy_label,
			R.id.displayname_label, R.id.profile_label, R.id.pop, R.id.pop_label },
		{ R.layout.fragment_groupchat_info, R.id.layout, R.id.layout_group_info, R.id.avatar, R.id.name, R.id.service,
			R.id.participants_label, R.id.participants_layout, R.id.your_account, R.id.button_bar },
		{ R.layout.fragment_join_group_chat, R.id.layout, R.id.message_view, R.id.room_name, R.id.server, R.id.password,
			R.id.title_bar },
		{ R.layout.fragment_menu, R.id.layout, R.id.menu_items_layout, R.id.title_bar },
		{ R.layout.fragment_new_chat, R.id.buddy_view_layout, R.id.layout, LIST, R.id.buddy_view, R.id.text_input,
			R.id.button_phonebook },
		{ R.layout.fragment_new_group, R.id.layout, R.id.group_text, R.id.message_view, R.id.title_bar },
		{ R.layout.fragment_service_chooser, R.id.layout_service_chooser, R.id.top_text },
		{ R.layout.fragment_start_group_chat, R.id.layout, R.id.message_view, R.id.room_name, R.id.invite_message,
			R.id.title_bar },
		{ R.layout.fragment_voicenote, R.id.layout, R.id.title_bar, R.id.message_view, R.id.label, R.id.time, R.id.play,
			R.id.stop, R.id.record, R.id.seek },
		{ R.layout.beejivebutton_long },
		{ R.layout.view_account_chooser, R.id.name, R.id.service_text, R.id.avatar },
		{ R.layout.view_account_list_group, R.id.account_info, R.id.status_layout, R.id.status_text, R.id.status_image,
			R.id.status_arrow, R.id.status_spin, R.id.spin_status_outer, R.id.arrow_image_layout },
		{ R.layout.view_account_list_item, R.id.account_layout, R.id.status_layout, R.id.status_text, R.id.status_image,
			R.id.status_arrow, R.id.status_spin, R.id.spin_status_outer, R.id.arrow_image_layout, R.id.avatar,
			R.id.service_text, R.id.name },
		{ R.layout.view_buddy_groups, R.id.text, R.id.checkbox },
		{ R.layout.view_buddy_list_buddy, R.id.name, R.id.status_text, R.id.status_image, R.id.avatar, R.id.service, R.id.chatImg },
		{ R.layout.view_buddy_list_buddy_compact, R.id.name, R.id.status_text, R.id.status_image, R.id.avatar, R.id.service,
			R.id.chatImg },
		{ R.layout.view_buddy_list_group, R.id.text, R.id.count, R.id.arrow_image },
		{ R.layout.view_buddy_list_group_compact, R.id.text, R.id.count, R.id.arrow_image },
		{ R.layout.view_chat_list_buddy, R.id.name, R.id.status_text, R.id.avatar, R.id.buddy_layout, R.id.time_text,
			R.id.service, R.id.message_preview, R.id.haschat_stub, R.id.message },
		{ R.layout.view_chat_list_group, R.id.text, R.id.count, R.id.layout },
		{ R.layout.view_chatswich_icon, R.id.badgeLayout, R.id.icon, R.id.badgeCount },
		{ R.layout.view_emoticon_picker, LIST, R.id.button },
		{ R.layout.view_messageitem, R.id.message, R.id.avatar, R.id.bubbleBackground, R.id.msg_status_stub,
			R.id.status_text_stub, R.id.load_more_stub },
		{ R.layout.view_share, R.id.shareFacebook, R.id.shareTwitter, R.id.shareEmail },
		{ R.layout.view_status, R.id.status_image, R.id.status_text },
		{ R.layout.view_title_chat, R.id.left_button, R.id.avatar, R.id.text, R.id.chat_handle, R.id.badge_stub },
		{ R.layout.view_title_standard, R.id.title_text, R.id.left_button, R.id.right_button },
		{ R.layout.view_title_tabs, R.id.tab_buddylist, R.id.tab_chatlist, R.id.tab_accountlist, R.id.tab_text, R.id.tab_image,
			R.id.tab_bar },
		{ R.layout.view_wallpaper_picker, R.id.wallpaper_list, R.id.buttonAlbum, R.id.buttonCamera },
	};

	/**
	 * screen[0] is the layout and the rest are ids that must be found in it. A one-element row,
	 * such as beejivebutton_long, only checks that the layout inflates.
	 */
	private static void assertInflates(Context context, int[] screen) {
		// The entry names make failures readable, for example "activity_about lacks copy", instead
		// of raw ids.
		String name = context.getResources().getResourceEntryName(screen[0]);
		// Inflating against a throwaway FrameLayout lets the root's layout params resolve as they
		// would in a parent. Passing attachToRoot false returns the layout's own root, not the
		// FrameLayout.
		View view = LayoutInflater.from(context).inflate(screen[0], new FrameLayout(context), false);
		// Index 0 is the layout itself, so the lookup starts at 1.
		for (int i = 1; i < screen.length; i++) {
			// findViewById also matches the root, so a root id such as layout counts as found.
			assertNotNull(name + " lacks " + context.getResources().getResourceEntryName(screen[i]), view.findViewById(screen[i]));
		}
	}

	@Test
	public void everyScreenInflatesWithTheViewsTheCodeLooksUp() {
		// A set-up Activity gives a themed context, so theme attributes in the layouts resolve as
		// they do on screen.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		for (int[] screen : SCREENS) {
			// The first missing view fails the test, naming the layout and the id.
			assertInflates(activity, screen);
		}
		// the chat switcher in the chat screen belongs to the home screen
		assertInflates(Robolectric.buildActivity(HomeActivity.class).get(), new int[] { R.layout.fragment_chat, R.id.layout,
			R.id.empty, R.id.chat_view, R.id.chat_list, R.id.chat_list_container, R.id.input_bubble_minimized,
			R.id.chatSwitchView, R.id.switchBtnLayout, R.id.switchTextLayout, R.id.switchIconsLayout, R.id.switchIconsScroll,
			R.id.switchDotsLayout, R.id.btn_email, R.id.btn_camera, R.id.btn_mic, R.id.btn_gps, R.id.btn_trash,
			R.id.input_inline_stub, R.id.input_bubble_stub });
	}

	@Test
	public void themedColourAndEmoticonResolveByName() {
		// no highlight colour given: SelectBackground looks up "theme_<theme>_list_highlight" (the app forces "purple")
		SelectBackground background = new SelectBackground(R.color.status_list_background);
		// The pressed state makes getCurrent return the highlight shape, not the plain background.
		background.setState(new int[] { android.R.attr.state_pressed });
		// The expected value is read from the colour resource, not written as a literal, so a
		// change in the colour values does not break the test.
		assertEquals(PelroriaIM.getInstance().getResources().getColor(R.color.theme_purple_list_highlight),
			((ShapeDrawable) background.getCurrent()).getPaint().getColor());

		// The resource is found by name: "smile" gives R.drawable.em_smile.
		Emoticon smile = new Emoticon("Smile", "smile", new String[] { ":)" });
		assertEquals(R.drawable.em_smile, smile.getResource());
		// Checking the decoded width shows the id leads to a real bitmap, not only a resolved
		// number.
		assertEquals(19, ResourceUtils.getDrawableForResource(smile.getResource()).getBitmap().getWidth());
	}
}
