/*
 * Stand-in for the touch image view library: an ImageView that zooms (pinch, setZoom, resetZoom)
 * and pans (drag) its image, sends drags to MainActivity.onWindowing in windowing mode and draws
 * annotation bubbles over the image.
 */
package com.ortiz.touch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.util.ArrayList;

import dicom.feng.gao.MainActivity;

public class TouchImageView extends ImageView
{
	private final Matrix m_matrix = new Matrix();
	private final PointF m_last = new PointF();
	private final ArrayList<String> m_bubbles = new ArrayList<String>();
	private final ArrayList<PointF> m_bubbleAt = new ArrayList<PointF>();
	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ScaleGestureDetector m_scaler;
	private float m_zoom = 1;      // screen pixels per image pixel
	private boolean m_fit = false; // zoom to fit the view
	private float m_panX = 0, m_panY = 0;
	private int m_opMode = 0;      // 0 normal, 1 windowing

	public TouchImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		m_paint.setTextSize(14 * getResources().getDisplayMetrics().density);
		m_scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				m_fit = false;
				// Pinch zoom has no bound in this stub, while the library's TouchImageView keeps
				// the zoom between its minimum and maximum scale.
				m_zoom *= detector.getScaleFactor();
				apply();
				return true;
			}
		});
	}

	public void setZoom(float zoom)
	{
		m_fit = false;
		m_zoom = zoom;
		m_panX = m_panY = 0;
		apply();
	}

	public void resetZoom()
	{
		m_fit = true;
		m_panX = m_panY = 0;
		apply();
	}

	public int getOpMode()
	{
		return m_opMode;
	}

	public void setOpMode(int mode)
	{
		if (mode == m_opMode)
			return;
		m_opMode = mode;
		((MainActivity) getContext()).OnOpModeChanged(mode);
	}

	public void addBubble(String text)
	{
		Drawable d = getDrawable();
		m_bubbles.add(text);
		// Anchored at the image centre, so it moves with zoom and pan.
		m_bubbleAt.add(d == null ? new PointF() : new PointF(d.getIntrinsicWidth() / 2f, d.getIntrinsicHeight() / 2f));
		invalidate();
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		if (m_paint != null) // not yet during the super constructor
			apply();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		apply();
	}

	private void apply()
	{
		Drawable d = getDrawable();
		if (d == null)
			return;
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		if (m_fit && getWidth() > 0 && getHeight() > 0)
			m_zoom = Math.min((float) getWidth() / w, (float) getHeight() / h);
		m_matrix.setScale(m_zoom, m_zoom);
		m_matrix.postTranslate((getWidth() - w * m_zoom) / 2 + m_panX, (getHeight() - h * m_zoom) / 2 + m_panY);
		setImageMatrix(m_matrix);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only the pinch gesture is detected here, whereas the library's TouchImageView also zooms
		// on a double tap and lets a fling carry the image on.
		m_scaler.onTouchEvent(event);
		super.onTouchEvent(event); // long press opens the context menu
		float x = event.getX(), y = event.getY();
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) // a windowing drag is not a page swipe
			getParent().requestDisallowInterceptTouchEvent(m_opMode == 1);
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !m_scaler.isInProgress()) {
			int dx = (int) (x - m_last.x), dy = (int) (y - m_last.y);
			if (m_opMode == 1) {
				((MainActivity) getContext()).onWindowing(dx, dy);
			} else {
				// Panning is not clamped here, so the image can be dragged wholly off the view,
				// whereas the library keeps the zoomed image against the view's edges.
				m_panX += dx;
				m_panY += dy;
				apply();
			}
		}
		m_last.set(x, y);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		float pad = m_paint.getTextSize() / 2;
		for (int i = 0; i < m_bubbles.size(); i++) {
			float[] at = {m_bubbleAt.get(i).x, m_bubbleAt.get(i).y};
			m_matrix.mapPoints(at);
			String text = m_bubbles.get(i);
			RectF box = new RectF(at[0], at[1] - m_paint.getTextSize() - 2 * pad, at[0] + m_paint.measureText(text) + 2 * pad, at[1]);
			m_paint.setColor(Color.YELLOW);
			canvas.drawRoundRect(box, pad, pad, m_paint);
			m_paint.setColor(Color.BLACK);
			canvas.drawText(text, box.left + pad, box.bottom - pad - m_paint.descent(), m_paint);
		}
	}
}
