/*
 * Writes text to a file under the public Documents folder and offers to mail it.
 * saveReadLogAndSendByEmail asks for a file name in a dialog. OK hands that name to saveLog, which
 * writes a .csv through saveFileStringToExternalStorage; if a file comes back, confirmSendByEmail
 * asks whether to send it, and Yes opens a mail chooser built from MailHelper's intent. copyFile
 * is separate and copies one file to another. Errors are printed, not passed to callers.
 */
package com.fendatro.android.assetcontrol.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.fendatro.android.assetcontrol.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileHelper {

	public static void copyFile(File src, File dst) {
		try (InputStream in = new FileInputStream(src)) {
			try (OutputStream out = new FileOutputStream(dst)) {
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}
		} catch (FileNotFoundException e) {
			// Failures are only printed: the caller gets no signal, and dst may already be partly
			// written.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes into Documents/Veranto/data. An empty name is replaced by a yyyyMMdd_HHmmss
	 * timestamp. If the name is taken, "_" plus the timestamp is added, e.g. "tags.csv" becomes
	 * "tags_yyyyMMdd_HHmmss.csv". Returns null when the file cannot be created or written.
	 */
	public static File saveFileStringToExternalStorage(String fileName, String fileExtension, String content) {
		String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath()
				+ File.separator + "Veranto" + File.separator + "data");
		if (!folder.exists()) {
			// If the folder cannot be made, createNewFile below throws IOException and null is
			// returned.
			folder.mkdirs();
		}
		File file = new File(folder.getAbsolutePath() + File.separator + (fileName.isEmpty() ? timestamp : fileName) + fileExtension);
		if (file.exists()) {
			// The fallback uses fileName as given, so an empty name whose timestamp file already
			// exists becomes "_" plus the timestamp, as "_yyyyMMdd_HHmmss.csv".
			file = new File(folder.getAbsolutePath() + File.separator + fileName + "_" + timestamp + fileExtension);
		}
		try {
			// createNewFile returns false if the file appeared in the meantime; that case also
			// returns null.
			if (file.createNewFile()) {
				try (FileOutputStream fileOutputStream = new FileOutputStream(file);
					 OutputStreamWriter myOutWriter = new OutputStreamWriter(fileOutputStream)) {
					myOutWriter.write(content);
				}
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void saveReadLogAndSendByEmail(final Context context, final String content, final String subject) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(context.getString(R.string.export_tags_read));
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are in pixels, not dp.
		layoutParams.setMargins(20, 20, 20, 20);
		EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setHint(R.string.file_name);
		input.setLayoutParams(layoutParams);
		input.setGravity(Gravity.START | Gravity.TOP);
		input.setLines(1);
		input.setMaxLines(1);
		layout.addView(input, layoutParams);
		alert.setView(layout);
		// The name is read when OK is pressed; an empty entry leads to a timestamp file name.
		alert.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
			final Editable value = input.getText();
			saveLog(value.toString(), content, context, subject);
		});
		alert.setNegativeButton(R.string.cancel_title, (dialog, whichButton) -> dialog.cancel());
		alert.show();
	}

	private static void saveLog(String realFileName, String content, Context context, String subject) {
		File file = FileHelper.saveFileStringToExternalStorage(realFileName, ".csv", content);
		// A file that could not be saved is not offered for sending.
		if (file != null) FileHelper.confirmSendByEmail(file, context, subject);
	}

	private static void confirmSendByEmail(final File file, final Context context, final String subject) {
		new AlertDialog.Builder(context)
				.setIcon(R.drawable.ic_alert_confirm)
				.setTitle(context.getString(R.string.send_tags_read))
				.setMessage(context.getString(R.string.send_tags_read_by_email_confirm))
				.setPositiveButton(R.string.yes, (dialog, whichButton) -> {
					sendEmail(file, context, subject);
				})
				.setNegativeButton(R.string.no, null).show();
	}

	private static void sendEmail(final File file, final Context context, final String subject) {
		// An empty VM policy turns off every StrictMode VM check for the rest of the process, not
		// just for this send.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		// The subject gets " - " and the file name appended, e.g. "Tags" with "tags.csv" gives
		// "Tags - tags.csv".
		Intent emailIntent = MailHelper.getMailIntent(context, subject + " - " + file.getName(), file);
		context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_tags_read)));

	}
}
