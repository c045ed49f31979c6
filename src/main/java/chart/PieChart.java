package chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * Draws a pie chart into an ImageView's bitmap: one slice per value, each in the next of the given
 * colours, with a legend of the names below the pie.
 */
public class PieChart
{
	private final ImageView imageView;
	private String[] names = new String[0];
	private int[] values = new int[0];
	private int[] colors = new int[0];
	private int width;
	private int height;

	private PieChart(ImageView imageView)
	{
		this.imageView = imageView;
	}

	public static PieChart create(ImageView imageView)
	{
		return new PieChart(imageView);
	}

	public void setItems(String[] names, int[] values, int[] colors)
	{
		this.names = names;
		this.values = values;
		this.colors = colors;
	}

	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	/**
	 * Does nothing before the view has a size.
	 */
	public void draw()
	{
		if (width <= 0 || height <= 0)
			return;

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float textSize = Math.max(12, Math.min(width, height) / 20f);
		paint.setTextSize(textSize);

		// The pie takes the upper part; the legend needs one line per name.
		float legendHeight = names.length * textSize * 1.5f;
		float diameter = Math.max(0, Math.min(width, height - legendHeight) - 2 * textSize);
		RectF pie = new RectF((width - diameter) / 2, textSize, (width + diameter) / 2, textSize + diameter);

		int total = 0;
		for (int value : values)
			total += value;

		float angle = -90;
		for (int i = 0; i < values.length; i++)
		{
			float sweep = total == 0 ? 0 : 360f * values[i] / total;
			paint.setColor(colors[i % colors.length]);
			canvas.drawArc(pie, angle, sweep, true, paint);
			angle += sweep;

			float y = pie.bottom + textSize * (1.5f * i + 2);
			canvas.drawRect(textSize, y - textSize, 2 * textSize, y, paint);
			paint.setColor(Color.DKGRAY);
			canvas.drawText(names[i], 2.5f * textSize, y, paint);
		}

		imageView.setImageBitmap(bitmap);
	}
}
