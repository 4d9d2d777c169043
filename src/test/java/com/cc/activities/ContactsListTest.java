package com.cc.activities;

import static com.cc.StartApp.waitUntil;
import static com.cc.activities.CallPictureListTest.click;
import static com.cc.activities.CallPictureListTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cc.StartApp;
import com.cc.model.Contact;
import com.dalvolia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ContactsListTest {
	@Test
	public void registeredFriendsComeFirstRecommendationGoesToCheckedOnesAndMenuLeadsToListsAndDial() throws Exception {
		StandInServer server = StandInServer.start();
		Main main = (Main) StartApp.openLink("cc://app.example/main");
		ContactsList list = (ContactsList) open(main, R.id.main_NavegateSelector_Contact);
		ListView lv = list.findViewById(R.id.common_listview_progressbar_ContentList);
		// Both the adapter count and the child views must reach 3, because the names below are
		// read from the child views.
		assertTrue(waitUntil(() -> lv.getAdapter().getCount() == 3 && lv.getChildCount() == 3, 20000));
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 3; i++)
			names.add(((TextView) lv.getChildAt(i).findViewById(R.id.contactslist_listitem_Text)).getText().toString());
		assertEquals(List.of("王五", "李四", "张三"), names);
		ImageView registered = lv.getChildAt(0).findViewById(R.id.contactslist_listitem_Image);
		assertEquals(R.drawable.icon, shadowOf(registered.getDrawable()).getCreatedFromResId());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("已经安装CC的1位好友"));

		// Rows 0 and 2 are checked, the first being a registered friend; the confirmation then
		// counts only one message.
		click(lv, 0);
		click(lv, 2);
		list.findViewById(R.id.contactslist_RecommendButton).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().endsWith("此过程将发送1条短信。"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitUntil(() -> "推荐信息已提交！".equals(ShadowToast.getTextOfLatestToast()), 20000));
		// ShadowSmsManager records the last text message sent, so the number and the text can be
		// checked without a radio.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("13912345678", sms.getDestinationAddress());
		assertEquals(server.friends.recommendText, sms.getText());

		// Row 1 is 李四; the long press opens the context menu that menuItem reads.
		lv.getChildAt(1).performLongClick();
		menuItem("拔打");
		assertEquals("tel:13851234567", shadowOf(list).getNextStartedActivity().getDataString());
		lv.getChildAt(1).performLongClick();
		menuItem("设大头贴");
		Intent sticker = shadowOf(list).getNextStartedActivity();
		assertEquals(CallPictureList.class.getName(), sticker.getComponent().getClassName());
		// The contact is passed to the list screen as a serializable extra under "CONTACT".
		assertEquals("李四", ((Contact) sticker.getSerializableExtra("CONTACT")).getName());
	}

	@Test
	public void pickOfUnregisteredOnlyListsAndSearchesThem() throws Exception {
		StandInServer.start();
		Main main = (Main) StartApp.openLink("cc://app.example/main");
		Intent pick = new Intent("ACTION_PICK").setClass(main, ContactsList.class).putExtra("showMode", ContactsList.SHOWMODE_UBREGISTED);
		ContactsList list = Robolectric.buildActivity(ContactsList.class, pick).setup().get();
		ListView lv = list.findViewById(R.id.common_listview_progressbar_ContentList);
		// Either order of the two unregistered contacts is accepted.
		assertTrue(waitUntil(() -> names(lv).equals(List.of("张三", "李四")) || names(lv).equals(List.of("李四", "张三")), 20000));
		((EditText) list.findViewById(R.id.logobar_SearchInput)).setText("李");
		list.findViewById(R.id.logobar_SearchButton).performClick();
		assertTrue(waitUntil(() -> names(lv).equals(List.of("李四")), 20000));
	}

	/**
	 * Only rows that have child views are read, so a list longer than the screen would come back
	 * short.
	 */
	static List<String> names(ListView lv) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++)
			names.add(((TextView) lv.getChildAt(i).findViewById(R.id.contactslist_listitem_Text)).getText().toString());
		return names;
	}

	/** Chooses an item of the context menu last shown. */
	static void menuItem(String title) {
		// The context menu is shown as an AlertDialog whose list holds the item titles.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (title.equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(items.getChildAt(i), i, i);
				return;
			}
		// Fails the test, naming the title, when the menu has no such item.
		throw new AssertionError("no menu item " + title);
	}
}
