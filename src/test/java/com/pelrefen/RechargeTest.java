/*
 * Tests for the recharge screens: the card list, the card forms, the other-payment list and its
 * sub-lists, the balance screen and the order poll. Screens receive their parameters in a Bundle
 * under the extra "key", or as a PayListXml or Paylist parcel, so the helpers build these directly
 * and start the screen. Submissions go to the local server. Its recorded requests, cards and
 * balances are checked afterwards, with a starting balance of 25.5 for NUMBER.
 */
package com.pelrefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.ListView;

import com.pelrefen.domxml.PItem;
import com.pelrefen.domxml.PayListXml;
import com.pelrefen.domxml.Paylist;
import com.pelrefen.setting.BalanceActivity;
import com.pelrefen.setting.NewFavourableActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.TimerTask;

public class RechargeTest extends AppTest {

	private Bundle key(Intent intent) {
		return intent.getBundleExtra("key");
	}

	/**
	 * Starts the card form with the Bundle it reads: m_Type selects the card type and m_Name gives
	 * a fixed title.
	 */
	private ChongzhiActivity form(int type) {
		Bundle bundle = new Bundle();
		bundle.putInt("m_Type", type);
		bundle.putString("m_Name", "卡");
		return start(ChongzhiActivity.class, new Intent(app, ChongzhiActivity.class).putExtra("key", bundle));
	}

	/**
	 * Each call overwrites the three fields, so one form can be reused for successive attempts.
	 */
	private void fill(ChongzhiActivity form, String card, String password, String money) {
		type(form, R.id.czs1_edit1, card);
		type(form, R.id.czs1_edit2, password);
		type(form, R.id.czs1_edit3, money);
		click(form, R.id.title_btn4);
	}

	@Test
	public void theRechargeTabOpensTheCardFormsWithTheirTypesOnceANumberIsBound() {
		ChongZhiListActivity list = start(ChongZhiListActivity.class);
		// Without a bound number, the first row only shows app_tip_bangding.
		row(list, R.id.chongzhi_list, 0);
		assertEquals(list.getString(R.string.app_tip_bangding), toast());
		storeAccount();
		freshProcess();
		// Rows 0 to 3 map to types 1, 2, 4 and 3, with rows 2 and 3 swapped relative to their type
		// numbers, and the names follow the same order. Row 4 opens NewFavourableActivity instead
		// of a form.
		int[] types = { 1, 2, 4, 3 };
		int[] names = { R.string.app_chongzhika_1, R.string.app_chongzhika_2, R.string.app_chongzhika_4, R.string.app_chongzhika_3 };
		for (int row = 0; row < 4; row++) {
			row(list, R.id.chongzhi_list, row);
			Intent intent = startedIntent();
			assertEquals(ChongzhiActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(types[row], key(intent).getInt("m_Type"));
			assertEquals(list.getString(names[row]), key(intent).getString("m_Name"));
		}
		row(list, R.id.chongzhi_list, 4);
		next(NewFavourableActivity.class);
	}

	@Test
	public void theCardFormChecksEachFieldAndTheAmountOfTypesOneAndTwo() {
		storeAccount();
		ChongzhiActivity form = form(1);
		assertEquals(form.getString(R.string.chongzhi_intro1), text(form.getWindow().getDecorView(), R.id.czs1_tip2));
		fill(form, "", "p", "30");
		assertEquals(form.getString(R.string.chongzhi_4), toast());
		fill(form, "c", "", "30");
		assertEquals(form.getString(R.string.chongzhi_5), toast());
		fill(form, "c", "p", "");
		assertEquals(form.getString(R.string.chongzhi_6), toast());
		// For type 1 the amount 30.0 is refused locally with app_chongzhi_351, so none of the four
		// attempts reaches chongzhi.do.
		fill(form, "c", "p", "30.0");
		assertEquals(form.getString(R.string.app_chongzhi_351), toast());
		assertEquals(0, requests("/yaloe/chongzhi.do"));

		// Type 4 skips that amount check: 20 reaches the server, which has no such card and
		// replies with its failure text.
		ChongzhiActivity other = form(4);
		fill(other, "c", "p", "20");
		assertEquals("充值卡无效或未付款", toast());
		assertEquals(1, requests("/yaloe/chongzhi.do"));
	}

	@Test
	public void anAcceptedCardStartsTheOrderPollWhichShowsTheOrderAndEnds() throws Exception {
		storeAccount();
		YaloeActivity main = start(YaloeActivity.class);
		// The card number and password hold XML and quote characters and must reach the server
		// intact. The server credits 50 to the starting 25.5, giving 75.5.
		server.addCard("A<&>1", "p'\"1", "50");
		ChongzhiActivity form = form(2);
		fill(form, "A<&>1", "p'\"1", "50");
		assertEquals("充值成功，到账50元", toast());
		// The reply's order id CZ1 is kept in Common.iChongZhiOrderId for the poll to query.
		assertEquals("CZ1", Common.iChongZhiOrderId);
		assertEquals("75.5", server.balance(NUMBER));

		// orderPoll returns the task the main screen scheduled, and it must be due within a
		// minute. Running it once queries querychongzhistatus.do and shows the credited order.
		// Running it again sends no request, so the poll ends after a finished order.
		TimerTask poll = orderPoll(main);
		assertTrue(poll.scheduledExecutionTime() < System.currentTimeMillis() + 60000);
		poll.run();
		idle();
		assertEquals("订单CZ1已到账50元", toast());
		int polls = requests("/yaloe/querychongzhistatus.do");
		poll.run();
		assertEquals(polls, requests("/yaloe/querychongzhistatus.do"));

		// Reusing the card is refused, and the refusal resets the stored order id.
		fill(form, "A<&>1", "p'\"1", "50");
		assertEquals("充值卡无效或未付款", toast());
		assertEquals("", Common.iChongZhiOrderId);
	}

	@Test
	public void balanceFromTheMoreTabShowsTheReplysFields() {
		MoreActivity more = start(MoreActivity.class);
		row(more, R.id.more_list2, 0);
		assertEquals(more.getString(R.string.app_tip_bangding), toast());
		storeAccount();
		row(more, R.id.more_list2, 0);
		BalanceActivity balance = next(BalanceActivity.class);
		String shown = text(balance.getWindow().getDecorView(), R.id.balance_msg);
		// The message lists the labels balance_1, balance_2 and balance_3, each followed by the
		// reply's matching field, one per line. The balance is also kept in
		// Common.account_balance.
		assertTrue(shown, shown.startsWith(balance.getString(R.string.balance_1) + "25.50元\n"
				+ balance.getString(R.string.balance_2) + "2027-12-31\n" + balance.getString(R.string.balance_3) + "标准资费"));
		assertEquals("25.50", Common.account_balance);

		// A server URL under /down makes the refresh fail with a balance_fail toast. An unknown
		// account instead gets a reply, but balance_fail is written into the message view.
		Common.iServerUrl = server.url() + "/down";
		click(balance, R.id.title_btn4);
		assertEquals(balance.getString(R.string.balance_fail), toast());
		Common.iServerUrl = server.url();
		Common.iAccount = "nobody";
		Common.iMyPhoneNumber = "13000000000";
		click(balance, R.id.title_btn4);
		assertEquals(balance.getString(R.string.balance_fail), text(balance.getWindow().getDecorView(), R.id.balance_msg));
	}

	private static Paylist method(String title, String type, PItem... items) {
		Paylist method = new Paylist();
		method.title = title;
		method.type = type;
		method.items.addAll(Arrays.asList(items));
		return method;
	}

	/**
	 * money and destmoney both get the given amount, and url is only set for items paid through a
	 * web page.
	 */
	private static PItem item(String title, String type, String money, String url) {
		PItem item = new PItem();
		item.title = title;
		item.type = type;
		item.money = money;
		item.destmoney = money;
		item.url = url;
		return item;
	}

	/**
	 * Four pay methods are passed as the paylistXml extra, and rows follow this order. Type 6 has
	 * one item, type 3 has none, type 8 has one item with a page, and type 1 has two items.
	 */
	private OtherChongzhiActivity otherRecharge() {
		PayListXml pay = new PayListXml();
		pay.payList.add(method("支付宝", "6", item("支付宝50元", "6", "50", null)));
		pay.payList.add(method("IP卡", "3"));
		pay.payList.add(method("网银", "8", item("网银100元", "8", "100", "http://pay.example.com/bank")));
		pay.payList.add(method("移动卡", "1", item("移动卡30元", "1", "30", null), item("移动卡50元", "1", "50", null)));
		return start(OtherChongzhiActivity.class, new Intent(app, OtherChongzhiActivity.class).putExtra("paylistXml", pay));
	}

	@Test
	public void otherRechargeListsEveryPayMethodAndNeedsAMobileNumber() {
		OtherChongzhiActivity other = otherRecharge();
		ListView list = (ListView) other.findViewById(R.id.other_chongzhi_list);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("移动卡", text(list.getAdapter().getView(3, null, list), R.id.title));

		// A number starting 154, one starting 181 and a 10-digit number are all refused.
		// 18912345678 with surrounding spaces is accepted and passed on trimmed.
		for (String bad : new String[] { "15412345678", "18112345678", "1381234567" }) {
			type(other, R.id.inputtelphoneNum, bad);
			row(other, R.id.other_chongzhi_list, 0);
			assertEquals(other.getString(R.string.chongzhi_input_number_error), toast());
		}
		type(other, R.id.inputtelphoneNum, " 18912345678 ");
		// A method without items opens ChongzhiIPCardActivity directly with its type and the
		// number. A method with items opens ChongZhiListSubActivity with its Paylist, here with 2
		// items.
		row(other, R.id.other_chongzhi_list, 1);
		Intent card = startedIntent();
		assertEquals(ChongzhiIPCardActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("3", key(card).getString("m_mtype"));
		assertEquals("18912345678", key(card).getString("phoneNum"));
		row(other, R.id.other_chongzhi_list, 3);
		Intent sub = startedIntent();
		assertEquals(ChongZhiListSubActivity.class.getName(), sub.getComponent().getClassName());
		assertEquals(2, ((Paylist) sub.getParcelableExtra("paylist")).items.size());
	}

	private ChongZhiListSubActivity subList(OtherChongzhiActivity other, int row) {
		type(other, R.id.inputtelphoneNum, NUMBER);
		row(other, R.id.other_chongzhi_list, row);
		return next(ChongZhiListSubActivity.class);
	}

	@Test
	public void aCardItemOpensTheRechargeFormWithItsTypeAndTitle() {
		storeAccount();
		ChongZhiListSubActivity sub = subList(otherRecharge(), 3);
		row(sub, R.id.chongzhisub_list, 1);
		ChongzhiActivity form = next(ChongzhiActivity.class);
		assertEquals("移动卡50元", text(form.getWindow().getDecorView(), R.id.app_title_center));
		assertEquals(form.getString(R.string.chongzhi_intro1), text(form.getWindow().getDecorView(), R.id.czs1_tip2));
	}

	@Test
	public void aWebItemOpensItsPageWithAccountAndMcid() {
		ChongZhiListSubActivity sub = subList(otherRecharge(), 2);
		row(sub, R.id.chongzhisub_list, 0);
		// A web item opens its page with account and mcid appended as query parameters.
		assertEquals("http://pay.example.com/bank?account=" + NUMBER + "&mcid=" + Common.iMcid, startedIntent().getDataString());
	}

	@Test
	public void alipayPaysNothingWhenAbsentAndFailsToSignWithThePlaceholderKey() {
		storeAccount();
		ChongZhiListSubActivity sub = subList(otherRecharge(), 0);
		// Without the payment package installed, tapping the item shows no toast. Once a package
		// with that name is installed, the call fails with remote_call_failed.
		row(sub, R.id.chongzhisub_list, 0);
		assertEquals(null, toast());
		PackageInfo alipay = new PackageInfo();
		alipay.packageName = "com.alipay.android.app";
		shadowOf(app.getPackageManager()).installPackage(alipay);
		row(sub, R.id.chongzhisub_list, 0);
		assertEquals(sub.getString(R.string.remote_call_failed), toast());
	}

	private ChongzhiIPCardActivity ipCard() {
		Bundle bundle = new Bundle();
		bundle.putString("m_mtype", "3");
		bundle.putString("m_title", "IP卡");
		bundle.putString("phoneNum", NUMBER);
		return start(ChongzhiIPCardActivity.class, new Intent(app, ChongzhiIPCardActivity.class).putExtra("key", bundle));
	}

	@Test
	public void theIpCardFormChecksItsFieldsAndClosesOnlyOnSuccess() {
		storeAccount();
		ChongzhiIPCardActivity card = ipCard();
		click(card, R.id.title_btn4);
		assertEquals(card.getString(R.string.chongzhi_4), toast());
		type(card, R.id.czs2_edit1, "IP1");
		click(card, R.id.title_btn4);
		assertEquals(card.getString(R.string.chongzhi_5), toast());
		type(card, R.id.czs2_edit2, "pw");
		click(card, R.id.title_btn4);
		assertEquals("充值卡无效或未付款", toast());
		assertFalse(card.isFinishing());
		// A refused card leaves the form open and sends charge_type 3, taken from m_mtype. A valid
		// card finishes the form and credits 100 to 25.5, giving 125.5.
		assertEquals("3", server.lastRequest("/yaloe/chongzhi.do").get("charge_type"));
		server.addCard("IP1", "pw", "100");
		click(card, R.id.title_btn4);
		assertEquals("充值成功，到账100元", toast());
		assertTrue(card.isFinishing());
		assertEquals("125.5", server.balance(NUMBER));
	}
}
