/*
 * Fetches a message from the server as XML on a background AsyncTask, once enough hours have
 * passed since the last check, and fills this object's fields from it. On a successful parse the
 * object becomes the global AppGlobals.folderSortHelper. updateShowFlag then runs and needs the id
 * that was just parsed; a local broadcast follows. Later, shouldShow applies the checks for
 * audience, date window, show count and interval to that global, and shows a dialog with up to
 * three buttons.
 */
package com.evsario.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.billing.PurchaseCache;
import app.database.ImageDatabaseHelper.CloudProviderRecord;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evsario.photo.activity.PurchasePremiumActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ServerMessage
{
	/**
	 * A null bound means the window is open on that side.
	 */
	public Date startDate = null;
	public Date endDate = null;

	public String id;
	public String title;
	public String body;
	/**
	 * Zero in either field turns off the matching check in shouldShow.
	 */
	public int maxTimesToShow;
	public int showIntervalHours;

	/**
	 * Set to 0 or 1 only by the random draw in updateShowFlag.
	 */
	public int showFlag;
	/**
	 * Stays -1 when the XML has no percentage tag; any value of 0 or less skips the sampling.
	 */
	public int percentageToShow = -1;

	/**
	 * Each flag defaults to false, so leaving out a tag keeps the message from that group.
	 */
	public boolean showToRegistered = false;
	public boolean showToUnregistered = false;
	public boolean showToGooglePlay = false;
	public boolean showToAmazon = false;

	/**
	 * Filled in document order by parseXml; showDialog uses only the first three.
	 */
	public ArrayList<ButtonInfo> buttons = new ArrayList<ButtonInfo>();

	public class ButtonInfo
	{
		public String text;
		public String url;
		public int type = 2; // 1 - premium page, 2 - cancel, 3 - url
	}

	/**
	 * The three layout buttons start hidden and are filled in list order. Entries after the third
	 * raise buttonId past every case, so they are ignored.
	 */
	private static void showDialog(final ServerMessage serverMessage, final Activity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		final View view = inflater.inflate(R.layout.server_message_dialog, null);

		builder.setTitle(serverMessage.title);
		builder.setView(view);

		TextView textView = (TextView) view.findViewById(R.id.messageBodyTextView);
		textView.setText(serverMessage.body);

		Button button;
		Button button2;
		Button button3;

		button = (Button) view.findViewById(R.id.button1);
		button2 = (Button) view.findViewById(R.id.button2);
		button3 = (Button) view.findViewById(R.id.button3);

		button.setVisibility(View.GONE);
		button2.setVisibility(View.GONE);
		button3.setVisibility(View.GONE);

		int buttonId = 1;
		// The dialog is created before the loop so the click listeners can capture it for cancel.
		final AlertDialog dialog = builder.create();

		for (final ButtonInfo bi : serverMessage.buttons)
		{
			switch (buttonId)
			{
			case 1:
				button.setText(bi.text);
				button.setVisibility(View.VISIBLE);
				// Each button gets its own final copies of type and url for its anonymous listener
				// to capture.
				final int type = bi.type;
				final String url = bi.url;

				button.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						handleButtonClick(type, dialog, activity, url);
					}
				});
				break;

			case 2:
				button2.setText(bi.text);
				button2.setVisibility(View.VISIBLE);
				final int type2 = bi.type;
				final String url2 = bi.url;

				button2.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						handleButtonClick(type2, dialog, activity, url2);
					}
				});
				break;

			case 3:
				button3.setText(bi.text);
				button3.setVisibility(View.VISIBLE);
				final int type3 = bi.type;
				final String url3 = bi.url;

				button3.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						handleButtonClick(type3, dialog, activity, url3);
					}
				});
				break;
			}

			buttonId++;
		}

		dialog.show();
	}

	/**
	 * Type 2 closes the dialog, and type 1 closes it and opens the premium screen. Type 3 opens
	 * the url with a VIEW intent and leaves the dialog open, and any other type does nothing.
	 */
	private static void handleButtonClick(final int type, final AlertDialog dialog, final Activity activity, final String url)
	{
		if (type == 2)
		{
			dialog.cancel();
		}
		else if (type == 1)
		{
			dialog.cancel();
			activity.startActivity(new Intent(activity, PurchasePremiumActivity.class));
		}
		else if (type == 3)
		{
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setData(Uri.parse(url));
			activity.startActivity(intent);
		}

	}

	private void updateShowFlag()
	{
		CloudProviderRecord cpr = AppGlobals.storageHelper.getServerMessage(id);

		// A stored record means this message was seen before; the flag is then recomputed
		// from the stored percentage
		if (cpr != null)
		{
			// A redraw happens only when the new percentage goes above the stored one and the
			// stored record is disabled. Stored 10 and new 30 give c = (20/90)*100 ≈ 22.2. Values
			// 0..22 pass, so about 22% of the other 90% are added, for roughly 30% overall.
			if (percentageToShow > 0 && percentageToShow > cpr.providerId)
			{

				if (cpr.enabled == false)
				{
					Random rand = new Random();
					int v = rand.nextInt(100);
					float a = percentageToShow - cpr.providerId;
					float b = 100 - cpr.providerId;
					float c = (a / b) * 100;

					if (v >= c)
					{
						showFlag = 0;
					}
					else
					{
						showFlag = 1;
					}
				}

				// Written back even when the record is enabled, so the stored percentage follows
				// the server's.
				AppGlobals.storageHelper.updateMessagePercentage(this);
			}
			// A message seen before and with no larger percentage keeps its showFlag and gets no
			// new record.
			return;
		}

		// First sighting: v is in 0..99, so a percentage of 30 lets the 30 values 0..29 show it.
		if (percentageToShow > 0)
		{
			Random rand = new Random();
			int v = rand.nextInt(100);

			if (v >= percentageToShow)
			{
				showFlag = 0;
			}
			else
			{
				showFlag = 1;
			}
		}

		// The record is inserted even when no percentage was given.
		AppGlobals.storageHelper.insertServerMessage(this);

	}

	/**
	 * The checks run in order and the first failure returns false without a dialog; true means the
	 * dialog has been shown.
	 */
	public static boolean shouldShow(Activity activity)
	{
		ServerMessage serverMessage = AppGlobals.folderSortHelper;
		if (serverMessage == null)
			return false;

		if (serverMessage.percentageToShow > 0)
		{
			CloudProviderRecord cpr = AppGlobals.storageHelper.getServerMessage(serverMessage.id);
			// A disabled stored record blocks the message only while percentage sampling is on.
			if ((cpr != null) && (cpr.enabled == false))
			{

				return false;
			}
		}

		if (PurchaseCache.isPurchased())
		{
			return false;
		}

		// With ads enabled this check passes and the next one needs showToAmazon. With ads off
		// this check needs showToGooglePlay.
		if (serverMessage.showToGooglePlay || AppGlobals.adsEnabled)
		{
		}
		else
			return false;

		if (serverMessage.showToAmazon || !AppGlobals.adsEnabled)
		{
		}
		else
			return false;

		// Unlocked users need showToRegistered; the others need showToUnregistered.
		if (serverMessage.showToRegistered || !PurchaseCache.isUnlocked())
		{

		}
		else
			return false;

		if (serverMessage.showToUnregistered || PurchaseCache.isUnlocked())
		{

		}
		else
			return false;

		if (serverMessage.startDate != null)
		{
			// A start date still in the future, or an end date below in the past, hides the
			// message.
			if (serverMessage.startDate.compareTo(new Date()) > 0)
				return false;
		}

		if (serverMessage.endDate != null)
		{
			if (serverMessage.endDate.compareTo(new Date()) < 0)
				return false;
		}

		CloudProviderRecord cpr = AppGlobals.storageHelper.getServerMessage(serverMessage.id);

		if (cpr != null)
		{
			if (serverMessage.maxTimesToShow != 0)
			{
				// The record's cloudType is compared as a count: with a maximum of 3, a value of 3
				// blocks it.
				if (cpr.cloudType < serverMessage.maxTimesToShow)
				{

				}
				else
					return false;
			}

			if (serverMessage.showIntervalHours != 0)
			{
				if (cpr.timestamp != 0)
				{

					Date lastShown = new Date(cpr.timestamp);
					// Hours elapsed: milliseconds divided by 1000, 60 and 60. For example,
					// 36,000,000 ms is 10 hours, which blocks a 24-hour interval. A timestamp of 0
					// skips this check.
					float tt = (new Date().getTime() - lastShown.getTime()) * 1.0F / 1000.0F / 60.0F / 60.0F;

					if (tt < serverMessage.showIntervalHours)
						return false;
				}
			}
		}

		showDialog(serverMessage, activity);

		return true;
	}

	/**
	 * getElementsByTagName searches all descendants, not just direct children, so this returns the
	 * first match in document order, or null.
	 */
	public Element getChildElement(Element parentElement, String tagName)
	{
		NodeList nl = parentElement.getElementsByTagName(tagName);

		if ((nl == null) || (nl.getLength() == 0))
			return null;

		Element v = (Element) nl.item(0);

		return v;
	}

	/**
	 * Only runFetch does work, on the pool thread; the pre and post hooks are empty.
	 */
	private class FetchTask extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected void onPreExecute()
		{

		}

		protected Void runFetch(Void... params)
		{
			Thread.currentThread().setName("GetServerMessageAsyncTask");

			String message = downloadXml();

			if (parseXml(message))
			{
				// The global is set before updateShowFlag, which relies on the id that parseXml
				// has just filled in.
				AppGlobals.folderSortHelper = ServerMessage.this;
				updateShowFlag();
				Intent intent = new Intent("com.evsario.photo.messageServerReceived");
				LocalBroadcastManager.getInstance(AppGlobals.appContext).sendBroadcast(intent);
			}

			// The check time is recorded even when parsing fails, so a failed fetch also waits out
			// the full interval.
			AppGlobals.lastTimeCheckedServerMessage = (new Date()).getTime();
			BrightnessHelper.saveAllSettings(AppGlobals.appContext);

			return null;
		}

		protected void onFetchResult(Void v)
		{
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			return runFetch(params);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			onFetchResult(result);
		}

	}

	public void refreshIfDue()
	{
		// The elapsed hours since the last check are compared against AppGlobals.maxThreadCount.
		// If that is 12 and the last check was 5 hours ago, nothing is fetched.
		if (((new Date()).getTime() - AppGlobals.lastTimeCheckedServerMessage) * 1.0F / 1000.0F / 60.0F / 60.0F < AppGlobals.maxThreadCount)
		{
			return;
		}

		FetchTask task = new FetchTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Lines are joined without newlines. Any failure is printed and whatever was read, possibly an
	 * empty string, is returned; parseXml then reports false for text that does not parse.
	 */
	public String downloadXml()
	{
		StringBuffer buffer = new StringBuffer();

		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(AppGlobals.serverNotificationUrl).openConnection();

			BufferedReader reader = null;

			try
			{
				connection.setDoOutput(false);

				reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

				String line = null;

				while ((line = reader.readLine()) != null)
				{
					buffer.append(line);
				}
			}
			finally
			{
				// The finally block closes the reader and disconnects even when reading throws.
				if (reader != null)
				{
					reader.close();
				}
				connection.disconnect();
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return buffer.toString();

	}

	/**
	 * Title, body and id are required and any missing one returns false. An empty element has no
	 * first child, and the NullPointerException that follows is caught below as false. Fields set
	 * before a failure keep their new values.
	 */
	public boolean parseXml(String xml)
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try
			{
				// the server XML needs no DOCTYPE or external entities
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException e)
			{
				// not every parser supports this feature
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(xml)));
			Element root = doc.getDocumentElement();

			Element valDates;
			Node node;
			// Dates use day.month.four-digit-year in the US locale; an unparseable date fails the
			// whole parse.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);

			node = getChildElement(root, "title");
			if (node == null)
			{
				return false;
			}
			title = node.getFirstChild().getNodeValue();

			node = getChildElement(root, "body");
			if (node == null)
			{
				return false;
			}

			body = node.getFirstChild().getNodeValue();

			node = getChildElement(root, "id");
			if (node == null)
			{
				return false;
			}

			id = node.getFirstChild().getNodeValue();

			valDates = getChildElement(root, "validDates");
			if (valDates != null)
			{
				node = getChildElement(valDates, "dateFrom");
				if (node != null)
				{
					try
					{
						startDate = sdf.parse(node.getFirstChild().getNodeValue());
					}
					catch (ParseException e2)
					{
						return false;
					}
				}

				node = getChildElement(valDates, "dateTo");
				if (node != null)
				{
					try
					{
						endDate = sdf.parse(node.getFirstChild().getNodeValue());
					}
					catch (ParseException e3)
					{
						return false;
					}
				}

			}

			node = getChildElement(root, "numTimesToShow");
			if (node != null)
			{
				// A value that is not a number throws NumberFormatException, which the last catch
				// turns into false.
				maxTimesToShow = Integer.parseInt(node.getFirstChild().getNodeValue());
			}

			node = getChildElement(root, "howOftenToShow");
			if (node != null)
			{
				showIntervalHours = Integer.parseInt(node.getFirstChild().getNodeValue());
			}

			node = getChildElement(root, "showToRegisteredUsers");
			if (node != null)
			{
				showToRegistered = (Integer.parseInt(node.getFirstChild().getNodeValue()) == 1);
			}

			node = getChildElement(root, "showToUnregisteredUsers");
			if (node != null)
			{
				showToUnregistered = (Integer.parseInt(node.getFirstChild().getNodeValue()) == 1);
			}
			node = getChildElement(root, "showToGooglePlayUsers");
			if (node != null)
			{
				showToGooglePlay = (Integer.parseInt(node.getFirstChild().getNodeValue()) == 1);
			}

			node = getChildElement(root, "showToAmazonUsers");
			if (node != null)
			{
				showToAmazon = (Integer.parseInt(node.getFirstChild().getNodeValue()) == 1);
			}

			// Reset on each parse so that a missing tag turns sampling off.
			percentageToShow = -1;
			node = getChildElement(root, "percentageOfUsersToShowTo");
			if (node != null)
			{
				percentageToShow = Integer.parseInt(node.getFirstChild().getNodeValue());
			}

			Element buttons = getChildElement(root, "buttons");

			if (buttons != null)
			{
				NodeList buttonsNL = buttons.getElementsByTagName("button");

				for (int i = 0; i < buttonsNL.getLength(); i++)
				{
					Element buttonElement = (Element) buttonsNL.item(i);
					ButtonInfo bi = new ButtonInfo();
					// The button is added before its children are checked, so a button missing
					// text or type stays in the list when false is returned.
					this.buttons.add(bi);

					node = getChildElement(buttonElement, "buttonText");
					if (node == null)
						return false;
					bi.text = node.getFirstChild().getNodeValue();

					node = getChildElement(buttonElement, "buttonUrl");
					if (node != null)
						bi.url = node.getFirstChild().getNodeValue();

					node = getChildElement(buttonElement, "buttonType");
					if (node == null)
						return false;
					// buttonType is required, so the default type of 2 is always replaced here.
					bi.type = Integer.parseInt(node.getFirstChild().getNodeValue());

				}
			}

		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (SAXException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			return false;
		}

		return true;
	}
}
