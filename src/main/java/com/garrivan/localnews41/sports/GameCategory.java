package com.garrivan.localnews41.sports;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telvarix.apex.util.StringUtils;
import com.garrivan.localnews41.Category;
import com.garrivan.localnews41.ItemWrapper;
import com.garrivan.localnews41.LocalNews;
import com.garrivan.localnews41.R;

import org.dom4j.Node;

/**
 * A game in a sports list, from a &lt;game&gt; element: the row shows the visiting team (&lt;vt&gt;),
 * the home team (&lt;ht&gt;), the &lt;score&gt;, the &lt;status&gt; and the &lt;date&gt;; the
 * &lt;desc&gt; is the story opened on a tap.
 */
public class GameCategory extends Category {

	private class GameWrapper extends ItemWrapper {

		GameWrapper(View inItem, String inClassName) {
			super(inItem, inClassName);
		}

		@Override
		public void populate() {
			setText(R.id.vt, "vt", getTitleColor());
			setText(R.id.ht, "ht", getTitleColor());
			setText(R.id.score, "score", getTitleColor());
			setText(R.id.status, "status", getDatelineColor());
			setText(R.id.timestamp, "date", getDatelineColor());
		}

		private void setText(int inId, String inChild, int inColor) {
			TextView view = (TextView) getItem().findViewById(inId);
			view.setText(valueOf(inChild));
			view.setTextColor(inColor);
		}
	}

	/**
	 * Constructor
	 */
	public GameCategory(Node inNode, String inSiteDomain)
	{
		super( inNode, inSiteDomain );

		String format = LocalNews.getInstance().getContext().getString(R.string.sports_title_format);
		mName = String.format(format, valueOf("vt"), valueOf("ht"));
	}

	@Override
	public int getLayoutResource() {
		return R.layout.game_item;
	}

	@Override
	public ItemWrapper newViewWrapperForRow(View inRow, ListView inListView) {
		return new GameWrapper(inRow, getClass().getName());
	}

	private String valueOf(String inChild) {
		return StringUtils.unescapeForHTML(mNode.valueOf(inChild));
	}
}
