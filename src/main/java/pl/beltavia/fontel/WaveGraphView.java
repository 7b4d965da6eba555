package pl.beltavia.fontel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Element interfejsu użytkownika do wyświetlania obwiedni sygnału
 */
public class WaveGraphView extends View {

    private boolean loading;
    private GestureDetectorCompat gestureDetector;
    private ScaleGestureDetector  scaleDetector;

    private int backgroundColor = Color.rgb(70,70,70);
    private int waveColor = Color.rgb(10,230,10);
    private int windowColor = Color.rgb(240,240,230);
    private int selectionColor = Color.rgb(50, 50, 140);
    private int axisColor = Color.rgb(110,110,80);
    private int accentColor = getResources().getColor(R.color.colorAccent);
    private int markerColor = Color.rgb(128,128,128);
    /**
     * All drawing, window and marker fields live in this object. setState replaces it with another
     * instance, so do not cache a reference to it elsewhere.
     */
    WaveState state = new WaveState();

    /**
     * This is the per-pixel envelope of the visible window, with one entry per column of bounds.
     * It stays null until rebuildEnvelope succeeds, and reset clears it so that onDraw rebuilds
     * it.
     */
    private short[] minValues = null;
    private short[] maxValues = null;

    // Źródło próbek i odbiorca zdarzeń widoku
    private SourceCallback listener = null;

    /**
     * This is the drawing area inside the padding. It stays empty until onSizeChanged runs.
     */
    private Rect bounds = new Rect();
    private Paint paint = new Paint();
    /**
     * This lock guards drawEnabled and the envelope rebuild in setDrawing. onDraw only tries it
     * and skips the waveform instead of blocking.
     */
    private ReentrantLock lock = new ReentrantLock();
    private boolean drawEnabled = true;

    public WaveGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initGestures(attrs, 0);
    }

    /**
     * Maps a signed 16-bit sample onto the 0..255 scale used for 8-bit data. -32768 gives 0, 32767
     * gives 127 + 128 = 255, and -1 truncates toward zero, so it gives 128.
     */
    protected static short scaleSample(short sample) {

        return (short)(sample / 256 + 128);
    }

    private void initGestures(AttributeSet attrs, int defStyle) {

        gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener(){

            @Override
            public boolean onDown(MotionEvent e) {

                return super.onDown(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                return super.onFling(e1,e2, velocityX, velocityY);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Przesuwanie okna
                int[] offsets = getWindowRange();
                if (offsets.length < 2)
                    return false;
                int delta = offsets[1]-offsets[0];
                // Converts finger travel in pixels into samples. With a 1000-sample window on a
                // 500 px view, a 10 px drag shifts the window by 20 samples.
                float off = distanceX / bounds.width() * delta;
                // The compound assignment casts back to int, which drops the fraction of a sample.
                offsets[0] += off;
                offsets[1] += off;
                // Clamping at either end pins that edge and rebuilds the other edge from delta, so
                // panning never changes the window width.
                if (offsets[0] < 0)  {
                    offsets[0] = 0;
                    offsets[1] = delta;
                }
                if (offsets[1] > getTotalSamples()) {
                    offsets[0] = (offsets[1] = getTotalSamples()) - delta;
                }
                setWindow(offsets[0], offsets[1]);

                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Przekaż pozycję wskazaną dotknięciem
                int[] offsets = getWindowRange();
                if (offsets.length < 2)
                    return false;
                // Maps the tap x to a sample in the window. x 250 right of bounds.left on a 500 px
                // view over samples 1000..2000 gives 1500.
                float pos = (e.getX() - bounds.left) / bounds.width() * (offsets[1]-offsets[0]) + offsets[0];
                // The position only goes to the listener through onTap; the cursor is not moved
                // here.
                if( listener != null)
                    listener.onTap ((int)pos);

                return true;
            }
        });

        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener(){

            @Override
            public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                // Zmiana skali dla okna
                int[] offsets = getWindowRange();
                if (offsets.length < 2)
                    return false;
                // Pod dłońmi
                float v = (scaleGestureDetector.getFocusX()) / bounds.width();
                // Zoom
                float ratio = scaleGestureDetector.getScaleFactor();
                // A factor of 1.1 on a 1000-sample window removes 100 samples. With the focus at
                // 30% of the width, 30 come off the left and 70 off the right.
                float zoom = (ratio - 1) * (offsets[1] - offsets[0]);
                offsets[0] += zoom*v;
                offsets[1] -= (zoom*(1-v));
                // The edges are clamped independently, so zooming out near an end widens the
                // window less than asked.
                if( offsets[0] < 0)
                    offsets[0] = 0;
                if( offsets[1] > getTotalSamples())
                    offsets[1] = getTotalSamples();
                // Windows of 50 samples or fewer are refused. Returning false lets
                // ScaleGestureDetector keep accumulating the scale factor until a step is
                // accepted.
                if( offsets[1] - offsets[0] > 50)
                    setWindow(offsets[0], offsets[1]);
                else return false;

                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {

                return super.onScaleBegin(scaleGestureDetector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

                super.onScaleEnd(scaleGestureDetector);
            }
        });
        // reset(false) clears the envelope without invalidating during construction.
        reset(false);
    }

    /**
     * Folds a block of raw bytes into slotMin/slotMax (minimum and maximum per slot), starting
     * at state.filledSlots. With bytesPerSample 1, each byte is one unsigned 8-bit sample; otherwise two
     * bytes form one little-endian 16-bit sample. The method always returns 0.
     */
    int appendSamples (byte[] values, int start, int readed, boolean redraw) {
        // Dodaj porcje danych z mikrofonu

        int sampleCount = 0;
        // Any incoming block hides the loading text drawn by onDraw.
        loading = false;
        // A zero ratio means nothing is stored and filledSlots stays where it was.
        if( state.ratio == 0.0)
            return 0;
        if( state.bytesPerSample == 1)
            sampleCount = readed;
        else sampleCount = readed >> 1;
        // This is the number of slots this block fills. For example, 4410 samples at ratio 441
        // fill 10 slots. The loop stops at slotCount.
        int limit = (int)(state.filledSlots + (sampleCount / state.ratio));
        limit = Math.min (limit, state.slotCount);
        for ( int i = state.filledSlots; i < limit; i++) {
            // The seeds are the opposite ends of 0..255, so the first sample replaces both.
            short minVal = 255;
            short maxVal = 0;
            // Przejrzyj kolejne próbki
            boolean used = false;
            // Slot i reads samples from (i-filledSlots)*ratio up to, but not including,
            // (i-filledSlots+1)*ratio. With ratio 2.5, slot 1 reads samples 2 to 4.
            int s = (int)((i-state.filledSlots) * state.ratio);
            for ( ; s < (int)((i-state.filledSlots + 1) * state.ratio); s++, used = true) {
                // Dostosuj zakres próbek i znajdź minimum i maksimum
                short val;
                if( state.bytesPerSample == 1) {
                    val = (short) values[start + s];
                    // Java bytes are signed, so negative values move up by 256 into 0..255.
                    if( val < 0)
                        val = (short)(256+val);
                }
                // Próbka 16-bitowa, młodszy bajt pierwszy
                else val = scaleSample((short)(values[(start + (s<<1)) | 1] << 8 | values[start + (s<<1)] & 0xff));
                if( val > maxVal)
                    maxVal = val;
                if( val < minVal)
                    minVal = val;
            }
            // Wybierz najbardziej minimalną i maksymalną wartość
            if( used) {
                state.slotMin[i] = minVal;
                state.slotMax[i] = maxVal;
            }
            // Jeśli brak nowych danych, to powtórz poprzednie
            else if( i > 0) {
                // A slot that received no samples copies its neighbour. Slot 0 has no neighbour
                // and is left as it was.
                state.slotMin[i] = state.slotMin[i-1];
                state.slotMax[i] = state.slotMax[i-1];
            }
        }
        // Nowa pozycja w buforze
        state.filledSlots = limit;
        // Callers may append several blocks and rebuild the envelope only once.
        if( redraw) {
            rebuildEnvelope();
            invalidate();
        }

        return 0;
    }

    /**
     * Calls reset on the current state object rather than replacing it.
     */
    void reset(boolean redraw) {
        // Wyczyszczenie i ustawienie standardowych parametrów widoku
        minValues = null;
        maxValues = null;
        state.reset();
        loading = false;
        if( redraw)
            invalidate();
    }

    /**
     * Rebuilding under the lock keeps onDraw, which only tries the lock, from reading minValues
     * while they are being replaced.
     */
    void setDrawing(boolean enable) {

        lock.lock();
        try {
            drawEnabled = enable;
            // Jeśli wychodzimy z tła, to odświeżmy dane obwiedni
            if (enable)
                rebuildEnvelope();
        } finally {
            lock.unlock();
        }
    }

    WaveState getState() {

        return state;
    }

    /**
     * The total length is kept in state.totalSamples.
     */
    int getTotalSamples() {

        return state.totalSamples;
    }

    /**
     * Returns a new two-element array every time, so callers may edit it and must apply changes
     * with setWindow. The length checks in the gesture handlers therefore always pass.
     */
    int[] getWindowRange() {
        // Podaj początek i koniec okna z zakresu widoku
        int[] offsets = new int[2];
        offsets[0] = state.windowStart;
        offsets[1] = state.windowEnd;

        return offsets;
    }

    /**
     * Resets first, so a rejected request still leaves the view cleared. When totalSamples or
     * bytesPerSample is below 1, it returns false and skips state.configure.
     */
    boolean configure(int totalSamples, int bytesPerSample, int sampleRate, boolean redraw) {

        reset(redraw);
        if( totalSamples < 1 || bytesPerSample < 1)
            return false;
        state.configure(totalSamples, bytesPerSample, sampleRate);
        if( listener != null) {
            // Powiadom o nowej długości i zaznaczeniu
            listener.onConfigured(totalSamples);
            listener.onSelectionChanged(state.selectionStart, state.selectionEnd);
        }

        return true;
    }
    /**
     * Builds one min/max pair per pixel column of the window [windowStart, windowEnd). Raw samples are
     * read only when the window covers fewer buffer slots than pixels; otherwise the downsampled
     * buffers are used.
     */
    protected void rebuildEnvelope() {
        // Obrazuj jako oddzielne kolumny okna widoku dla próbek z obserwowanego przedziału
        int viewWidth = bounds.width();
        // Before layout the width is 0. Returning here leaves minValues null, so onDraw tries
        // again later.
        if( viewWidth <= 0)
            return;
        // Sprawdź czy podglądamy mniej niż 1 próbka na pikel
        if( state.ratio < 1.0)
            return;
        byte[] values;
        // Rysuj na podstawie buforów ogólnych
        minValues = new short[viewWidth];
        maxValues = new short[viewWidth];
        values = null;
        // Jeśli możliwa, odczytaj próbki na bieżąco
        int sampleCount = state.windowEnd - state.windowStart;
        int wideCount = (int)(sampleCount / state.ratio);
        // 2000 samples at ratio 10 give 200 slots, which is too coarse for a 500 px view, so raw
        // samples are fetched instead. readChunk takes byte offsets, hence the multiplication by
        // bytesPerSample.
        if( sampleCount > 0 && wideCount >= 0 && wideCount < viewWidth) {
            // Wczytaj próbki na bieżąco
            if( listener != null)
                values = listener.readChunk(state.windowStart * state.bytesPerSample, sampleCount * state.bytesPerSample);
            if( values != null && values.length > 0) {
                // Przelicz na podstawie aktualnych danych
                double ratio = sampleCount / ((double)viewWidth);
                for ( int i = 0; i < viewWidth; i++) {
                    // Przelicz próbki
                    int fillValue;
                    fillValue = (int)(i * ratio);
                    int startOrigin = fillValue;
                    int stopOrigin = (int)((i+1)*ratio);
                    short minVal, maxVal;
                    if( state.bytesPerSample == 1) {
                        minVal = (short)values[startOrigin];
                        if( minVal < 0)
                            minVal = (short)(256+minVal);
                    }
                    else minVal = scaleSample((short)(values[(startOrigin<<1) | 1] << 8 | values[startOrigin<<1] & 0xff));
                    maxVal = minVal;
                    // Przyjmij wartość skrajną
                    minValues[i] = minVal;
                    maxValues[i] = maxVal;
                    // Dodaj resztę wolumenu próbki
                    for ( int s = startOrigin+1; s < stopOrigin; s++) {
                        if( state.bytesPerSample == 1) {
                            minVal = (short)values[s];
                            if( minVal < 0)
                                minVal = (short)(256+minVal);
                        }
                        else minVal = scaleSample((short)(values[(s<<1) | 1] << 8 | values[s<<1] & 0xff));
                        // minVal holds each successive sample here and feeds both the minimum and
                        // the maximum.
                        minValues[i] = (short)Math.min(minVal, minValues[i]);
                        maxValues[i] = (short)Math.max(minVal, maxValues[i]);
                    }
                }
            }
        }
        // Jeśli brak, to przelicz na podstawie buforów
        if( values == null || values.length == 0) {
            // In this fallback, column i covers slots from low up to high. It always reads slot
            // low, even when high equals low.
            for ( int i=0; i < viewWidth; i++) {
                // Sample positions are divided by ratio to get slot indexes. With windowStart 0, a
                // 20000-sample window, ratio 10 and a 500 px width, column 0 reads slots 0 to 3.
                int low = (int)(((i / (double)viewWidth) * sampleCount + state.windowStart) / state.ratio);
                int high = (int)((((i + 1) / (double)viewWidth) * sampleCount + state.windowStart) / state.ratio);
                minValues[i] = state.slotMin[low];
                maxValues[i] = state.slotMax[low];
                for( int k=low+1; k < high && k < (state.slotCount); k++) {
                    minValues[i] = (short)Math.min(minValues[i], state.slotMin[k]);
                    maxValues[i] = (short)Math.max(maxValues[i], state.slotMax[k]);
                }
            }
        }
    }
    public void setDataSource(SourceCallback listener) {

        this.listener = listener;
    }

    /**
     * Clamps the cursor to 0..totalSamples-1. Nothing happens while totalSamples or state.sampleRate is
     * not positive.
     */
    void setCursor(int position) {
        // Przesunięcie kursora
        int limit = state.totalSamples;
        if( limit <= 0 || state.sampleRate <= 0)
            return;
        limit -= 1;
        state.cursor = Math.min(limit, Math.max(0, position));
        invalidate();
    }

    /**
     * The cursor jumps to the selection start. Bounds are passed on as given even when start is
     * past stop; onDraw sorts the drawn rectangle.
     */
    void setSelection(int start, int stop) {
        state.selectionStart = start;
        state.selectionEnd = stop;
        state.cursor = start;
        invalidate();
        if( listener != null)
            listener.onSelectionChanged(state.selectionStart, state.selectionEnd);
    }

    /**
     * The instance is swapped without copying, and minValues/maxValues are kept as they are.
     */
    void setState(WaveState state) {

        this.state = state;
        invalidate();
    }

    /**
     * Setting a window also sets state.windowMoved.
     */
    void setWindow(int start, int stop) {

        state.windowStart = start;
        state.windowEnd = stop;
        state.windowMoved = true;
        rebuildEnvelope();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The background is painted before the lock attempt, so a skipped frame still clears the
        // view.
        canvas.drawColor(backgroundColor);
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(bounds, paint);
        // tryLock keeps the UI thread from waiting while setDrawing holds the lock. Early returns
        // below still unlock through finally.
        if( !lock.tryLock())
            return;
        try {
        if( !drawEnabled)
            return;
        // Zaznaczony fragment
        Rect block = new Rect(bounds);
        int sampleSpan = state.windowEnd - state.windowStart;
        if( sampleSpan > 0) {
            // Samples map to x linearly. With windowStart 1000, span 1000 and a 500 px width, sample
            // 1500 lands 250 px right of bounds.left.
            block.set(block.left + (int)((double)(state.selectionStart - state.windowStart) * bounds.width() / sampleSpan), block.top, (int)((double)(state.selectionEnd - state.windowStart) * bounds.width() / sampleSpan + bounds.left), block.bottom);
            block.sort(); // zamień right z left jeśli potrzeba
            paint.setColor(windowColor);
            canvas.drawRect(block, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0);
        if( loading) {
            paint.setColor(accentColor);
            canvas.drawText("Loading, please wait...", bounds.width()/2, bounds.height()/2, paint);
        }
        // Before any data is appended, only the background, selection and loading text are drawn.
        if( state.filledSlots <= 0)
            return;
        // Przelicz obwiednie próbek na poszczególne piksele okna
        paint.setColor(axisColor);
        canvas.drawLine(bounds.left, bounds.height()/2, bounds.right, bounds.height()/2, paint);
        // The envelope stays null when the width is 0 or the ratio is below 1, and then the
        // waveform is skipped.
        if( minValues == null)
            rebuildEnvelope();
        if( minValues == null)
            return;
        int count = state.windowEnd - state.windowStart;
        double pixelRatio = count / (double)bounds.width();
        // Rysuj linie pomiędzy wartościami minimalnymi dla danego piksela
        int x = bounds.left;
        int x0 = 0;
        int i0 = 0;
        // Values 0..255 map to y = (255 - v) * height / 256, so 255 sits at the top.
        short v1 = minValues[0];
        short v2 = 0;
        while (x < bounds.right) {
            // Porównaj aktualny filar dla bieżącego piksela z kolejnym
            int index = (int) ((x - bounds.left) * pixelRatio);
            // When several pixels share one sample, the connecting line is drawn only where the
            // sample index changes. It runs from x0 to whichever extreme of the new column lies
            // nearer the previous point, which keeps the trace continuous.
            boolean shift = (x > bounds.left && (index != i0 || x == bounds.right)); // Nowa próbka pod pikselem, więc dorysuj odcinek
            if( shift) {
                // Przejdź do kolejnego filara
                if (Math.abs(v1 - minValues[x-bounds.left]) < Math.abs(v1 - maxValues[x - bounds.left]))
                    v2 = minValues[x - bounds.left]; // Kolumna filaru
                else v2 = maxValues[x - bounds.left]; // Kolumna filaru
                // Odcinek od poprzedniego punktu
                canvas.drawLine(x0, (255-v1) * bounds.height() / 256, x, (255-v2) * bounds.height() / 256, paint);
                x0 = x;
                v1 = v2;
            }
            // The selection is left-exclusive and right-inclusive. The colour chosen here also
            // applies to the connecting line drawn on the next pixel. Vertical bars appear only
            // when the window holds more samples than pixels.
            if( block.left < x && x <= block.right)
                paint.setColor(selectionColor); // Ustal kolor w zależności od tego, czy piksel mieści się w zaznaczeniu
            else paint.setColor(waveColor);
            // Rysuj filar jeśli mamy nadmiarową liczbę próbek
            if ( count > bounds.width())
                canvas.drawLine(x, (255-minValues[x-bounds.left])*bounds.height()/256, x, (255-maxValues[x-bounds.left])*bounds.height()/256, paint);
            i0 = index;
            x++;
        }
        // Rysuj granice pomiaru
        if ( state.cursor >= 0 && sampleSpan > 0) {
            // Markers need the cursor to be non-negative. The grey line marks an empty selection that
            // starts after 0, and the accent line is the cursor.
            paint.setStrokeWidth(3);
            if( state.selectionStart == state.selectionEnd && state.selectionStart > 0) {
                paint.setColor(markerColor);
                canvas.drawLine( (int)((double)(state.selectionStart - state.windowStart) * bounds.width() / sampleSpan + bounds.left), bounds.top, (int)((double)(state.selectionStart - state.windowStart) * bounds.width() / sampleSpan + bounds.left), bounds.bottom, paint);
            }
            paint.setColor(accentColor);
            canvas.drawLine( (int)((double)(state.cursor - state.windowStart) * bounds.width() / sampleSpan + bounds.left), bounds.top, (int)((double)(state.cursor - state.windowStart) * bounds.width() / sampleSpan + bounds.left), bounds.bottom, paint);
            // Later lines are drawn as hairlines again.
            paint.setStrokeWidth(0);
        }
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh) {
        // Rozmiary uległy zmianie, więc ustaw wymiary bloków
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        int contentWidth = getWidth();
        int contentHeight = getHeight();

        // Padding plus one pixel on each side.
        bounds = new Rect(paddingLeft+1, paddingTop+1, getWidth() - paddingRight-1, getHeight() - paddingBottom-1);

        rebuildEnvelope();
    }

    @Override
    public boolean onTouchEvent( MotionEvent event) {
        boolean processed = false;

        // The two detectors are called in separate statements so both see every event. A combined
        // || would skip the gesture detector whenever scaling reports that it handled the event.
        boolean res0 = scaleDetector.onTouchEvent(event);
        boolean res1 = gestureDetector.onTouchEvent(event);
        if( res0 || res1)
            processed = true;
        if( processed)
            return true;

        return super.onTouchEvent(event);
    }

}
