/*
 * Draws a full-width band with a downward V-shaped notch at its horizontal centre, filled with a
 * configurable color and, when enabled, outlined in white along its lower edge. The two attribute
 * constructors read the styled attributes before initPaints, so the stroke width and fill color
 * are known when the paints are set up. The context-only constructor skips the attributes, so
 * strokeWidth stays 0 and fillColor stays the int 0, which is fully transparent.
 */
package de.lanvevik.wbpro.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import de.lanvevik.wbpro.R;

public class SeparatorArrowView extends View {
	
	private Paint paint = new Paint();
	private Paint trianglePaint = new Paint();
	
	private boolean stroked;
	private float strokeWidth;
	private float verticalOffset;
	private int fillColor;

	public SeparatorArrowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initStroked(context, attrs);
		
		initPaints();
	}
	
	public SeparatorArrowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initStroked(context, attrs);
		
		initPaints();
	}
	
	public SeparatorArrowView(Context context) {
		super(context);
		
		initPaints();
	}
	
	/**
	 * Reads the three custom attributes; without them the view is unstroked, the stroke is 2
	 * pixels wide (getDimension defaults are in pixels) and the fill is red.
	 */
	private void initStroked(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeparatorArrowView);
		stroked = a.getBoolean(R.styleable.SeparatorArrowView_arrowStroked, false);
		strokeWidth = a.getDimension(R.styleable.SeparatorArrowView_arrowStrokeWidth, 2);
		fillColor = a.getColor(R.styleable.SeparatorArrowView_arrowFillColor, Color.RED);
		a.recycle();
	}
	
	private void initPaints() {
		// The outline runs at y = verticalOffset, so with half the stroke width as offset the
		// whole stroke lies inside the view's top edge rather than being clipped.
		verticalOffset  = strokeWidth / 2; 
		
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.BUTT);
		paint.setAntiAlias(true);
		
		trianglePaint.setColor(fillColor);
		trianglePaint.setStyle(Paint.Style.FILL);
		trianglePaint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int totalWidth = getWidth();
		int halfWidth = totalWidth / 2;
		float height = getHeight() - verticalOffset * 2;
		
		// tan(pi/4) is 1, so the offset equals the notch height rounded up and both notch sides
		// run at 45 degrees; e.g. view height 20 with stroke 2 gives verticalOffset 1, height 18,
		// offset 18, so the notch spans halfWidth - 18 to halfWidth + 18 with its tip at y = 18.
		float angle45offset = (float) Math.ceil(Math.tan(Math.PI * 0.25) * height);
		
		// With no moveTo the path starts at (0, 0); it runs down to the offset line, through the
		// notch, to the right edge, up to the top-right corner, and close() returns along the top
		// edge.
		Path triangle = new Path();
		triangle.lineTo(0, verticalOffset);
		triangle.lineTo(halfWidth - angle45offset, verticalOffset);
		triangle.lineTo(halfWidth, height);
		triangle.lineTo(halfWidth + angle45offset, verticalOffset);
		triangle.lineTo(totalWidth, verticalOffset);
		triangle.lineTo(totalWidth, 0);
		triangle.close();
		canvas.drawPath(triangle, trianglePaint);
		
		// The stroke path traces only the lower edge, so the top and sides of the filled shape get
		// no outline.
		if(stroked) {
			Path p = new Path();
			p.moveTo(0, verticalOffset);
			p.lineTo(halfWidth - angle45offset, verticalOffset);
			p.lineTo(halfWidth, height);
			p.lineTo(halfWidth + angle45offset, verticalOffset);
			p.lineTo(totalWidth, verticalOffset);
			canvas.drawPath(p, paint);
		}
	}
}
