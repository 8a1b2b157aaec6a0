/*
 * Draws a vertical strip of letters, an up arrow first and "#" last, and maps touches on it to
 * letters. Each letter gets an equal slice of the height, and a touch's y picks the slice. The
 * view reports each change of slice to its OnTouchListener and shows the letter in an optional
 * TextView. prevPos holds the last reported slice, so dragging within one slice reports nothing.
 * Lifting or cancelling resets it, hides the notice and clears the pressed background.
 */
package com.evvidor.melonclient.contacts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class AlphabetScrollBar extends View {

	/**
	 * First entry of the default alphabet; AddressBook also puts it at index 0 of its letters
	 * list, so it matches the top row.
	 */
	public static final String TOP = "\u2191";

	//控件中所显示出的字母和符号
	private static final String[] DEFAULT_ALPHABET = new String[] {
		TOP, "A", "B", "C", "D", "E",
		"F", "G", "H", "I", "J", "K", 
		"L", "M", "N", "O", "P", "Q",
		"R", "S", "T", "U", "V", "W", 
		"X", "Y", "Z", "#"
	};
	
    private final Paint paint = new Paint();
    private String[] alphabet = DEFAULT_ALPHABET;
    /**
     * Parsed by Color.parseColor at draw time, so it must be in #RRGGBB or #AARRGGBB form; the
     * same holds for textColor.
     */
    private String pressedColor = "#40000000";
    private String textColor = "#000000";
    /**
     * -1 means no slice has been reported since the last press ended.
     */
    private int prevPos;
    private int curPos;
    private boolean isPressed;
    private TextView letterNotice;
    private OnTouchListener touchListener;

    public AlphabetScrollBar(Context context) {
        super(context);
        prevPos = curPos = -1;
    }

    public AlphabetScrollBar(Context context, AttributeSet attr) {
        super(context, attr);
        prevPos = curPos = -1;
    }

    public AlphabetScrollBar(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        prevPos = curPos = -1;
    }
    
    //允许自定义显示的字母和符号
    public void setAlphabet(String[] alphabet) {
        this.alphabet = alphabet;
    }
    
    //设置用于显示当前所选字母的TextView
    public void setTextView(TextView letterNotice) {
        this.letterNotice = letterNotice;
    }
    
    public void setPressedColor(String pressedColor) {
        this.pressedColor = pressedColor;
    }
    
    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    //下面的onDraw()函数为普通字母以及点到某字母时的绘图函数
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // Integer division: a height of 560 over 28 entries gives 20 px per slot. Letter i's
        // baseline then sits at (i + 1) × 20, the bottom of its slot.
        int singleLetterHeight = height / alphabet.length;

        //如果按下滚动轮，则拖动的时候颜色叠加
        //绘图在View中
        if (isPressed) {
            canvas.drawColor(Color.parseColor(pressedColor));
        }

        //写字母
        int textSize = width / 2;
        for (int i = 0; i < alphabet.length; i ++) {
        	paint.setColor(Color.parseColor(textColor));
        	paint.setAntiAlias(true);    //让文字美观
        	paint.setTextSize(textSize); //文字大小
        	// Centres the text horizontally by subtracting half its measured width from the
        	// middle.
        	float x = width / 2 - paint.measureText(alphabet[i]) / 2;
        	float y = (i + 1) * singleLetterHeight;
        	canvas.drawText(alphabet[i], x, y, paint); //画上字母
        	// reset clears color, antialias and size, which is why they are set again at the top
        	// of each pass.
        	paint.reset();
        }
    }

    //下面为当按下当前屏幕时的函数，当前位置的判断，以及颜色变换以及选定返回
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            isPressed = true;
            // Maps y to a slot: y = 100 on a 560 px view with 28 entries gives 100 / 560 × 28 = 5,
            // which is "E". Out-of-range slots from touches outside the view, and repeats of the
            // same slot, are dropped.
            curPos = (int) (event.getY() / getHeight() * alphabet.length);
            if (curPos < 0 || curPos >= alphabet.length || curPos == prevPos) {
                break;
            }
            invalidate(); //重新绘图
            if (touchListener != null) {
                touchListener.onTouch(alphabet[curPos]); //点到了哪个字母
            }
            if (letterNotice != null) {
                letterNotice.setText(alphabet[curPos]);
                letterNotice.setVisibility(View.VISIBLE);
            }
            prevPos = curPos;
            break;
        }
        // No invalidate here, because the pressed background does not change while dragging.
        case MotionEvent.ACTION_MOVE: {
            curPos = (int) (event.getY() / getHeight() * alphabet.length);
            if (curPos < 0 || curPos >= alphabet.length || curPos == prevPos) {
                break;
            }
            if (touchListener != null) {
                touchListener.onTouch(alphabet[curPos]);
            }
            if (letterNotice != null) {
                letterNotice.setText(alphabet[curPos]);
                letterNotice.setVisibility(View.VISIBLE);
            }
            prevPos = curPos;
            break;
        }
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP: {
            if (letterNotice != null) {
                letterNotice.setVisibility(View.INVISIBLE);
            }
            isPressed = false;
            // Resetting to -1 lets the next press on the same letter report again.
            prevPos = curPos = -1;
            invalidate(); //重新绘图
            break;
        }
        default: {
            return super.onTouchEvent(event);
        }
        }
        // Returning true for the down event keeps the following move and up events coming to this
        // view.
        return true; //标示消费了该Event
    }

    /**
     * Takes this class's own listener type, so it overloads View.setOnTouchListener rather than
     * overriding it.
     */
    public void setOnTouchListener(OnTouchListener listener) {
        this.touchListener = listener;
    }

    public interface OnTouchListener {
        void onTouch(String letter); //传回子符，之后便可以用来找到对应的View，从而使ListView跳到对应的位置
    }
}
