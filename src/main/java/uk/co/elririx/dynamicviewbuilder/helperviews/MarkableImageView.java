/*
 * An image view that, while its checked flag is set, paints a bitmap from
 * R.drawable.ic_delete_photo near its bottom-right corner, over the normal image. setChecked
 * stores the flag and calls invalidate so that onDraw runs again. onDraw decodes the bitmap on
 * first use and reuses the cached field after that. The flag starts true, so the mark shows until
 * setChecked(false) is called.
 */
package uk.co.elririx.dynamicviewbuilder.helperviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import uk.co.controllpoint.dynamicviewmanager.R;

public class MarkableImageView
        extends AppCompatImageView
{
    public MarkableImageView(Context context)
    {
        super(context);
    }

    public MarkableImageView(Context context,
                             AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MarkableImageView(Context context,
                             AttributeSet attrs,
                             int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    private boolean checked = true;

    public void setChecked(boolean checked)
    {
        this.checked = checked;
        invalidate();
    }

    public boolean isChecked()
    {
        return checked;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (checked)
        {
            if (check == null)
            {
                check = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_delete_photo);
            }

            int checkWidth = check.getWidth();
            int checkHeight = check.getHeight();
            final int margin = 35;
            // The bitmap's centre sits 35 px in from the right and bottom edges. For example, a
            // 300 px wide canvas and a 60 px wide bitmap give left = 300 - 30 - 35 = 235.
            int left = canvas.getWidth() - (checkWidth / 2) - margin;
            int top = canvas.getHeight() - (checkHeight / 2) - margin;

            canvas.drawBitmap(check, left, top, null);

        }
    }

    private Bitmap check;

}
