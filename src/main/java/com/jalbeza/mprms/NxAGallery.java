package com.jalbeza.mprms;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbeza.mprms.co_ktnc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The "image" tab (admin mode): the captures NxMultiView.SaveImage wrote under external storage
 * "mview", newest first, each with a small thumbnail.
 */
public class NxAGallery extends Activity {
	ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setEmptyView(findViewById(android.R.id.empty));
	}

	@Override
	protected void onResume() {
		super.onResume();
		mListView.setAdapter(new CaptureAdapter(listCaptures()));
	}

	static List<File> listCaptures() {
		List<File> out = new ArrayList<File>();
		File[] files = new File(Environment.getExternalStorageDirectory(), "mview").listFiles();
		if (files == null) return out;
		for (File f : files) {
			String n = f.getName().toLowerCase();
			if (f.isFile() && (n.endsWith(".png") || n.endsWith(".jpg"))) out.add(f);
		}
		// Names start with yyMMdd_HHmmss, so reverse name order is newest first.
		Collections.sort(out, Collections.reverseOrder());
		return out;
	}

	private class CaptureAdapter extends ArrayAdapter<File> {
		CaptureAdapter(List<File> files) {
			super(NxAGallery.this, R.layout.gallery_item, files);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.gallery_item, parent, false);
			File f = getItem(position);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = 8;
			((ImageView) v.findViewById(R.id.gallery_thumb)).setImageBitmap(BitmapFactory.decodeFile(f.getPath(), opt));
			((TextView) v.findViewById(R.id.gallery_name)).setText(f.getName());
			return v;
		}
	}
}
