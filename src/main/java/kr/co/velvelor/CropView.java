/*
 * Lets the user drag and pinch-zoom the PreviewImageView held in imageView behind a crop frame,
 * and draws a dashed three-by-three grid while a gesture is active. onTouchEvent records the first
 * pointer. A press inside frameRect calls saveBaseline to capture the image's starting rectangle
 * and zoom pivot, and each later move goes to onTouchMove, which derives a new rectangle from that
 * baseline and applies it through imageView.placeAt. On up or cancel, resetTouchState clears all
 * gesture state and snapImageInside animates the image edges back outside this view's edges.
 * Presses are ignored until setCropFrame sets frameRect, and presses outside it go to the empty
 * onOutside hooks instead.
 */
package kr.co.velvelor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;

import kr.co.velvelor.ui.ScreenHelper;

public class CropView extends RectView {

    /**
     * Must be set, with imageBounds already filled by setBitmapAndBounds, before the first press
     * inside the frame, because saveBaseline reads both.
     */
    public PreviewImageView imageView;
    /**
     * Crop frame in this view's own coordinates with its origin at 0,0, as built by setCropFrame;
     * touches are hit-tested against it, and a dragged or zoomed image must keep covering it.
     */
    public Rect frameRect;

    private Rect movedRect;
    /**
     * Image rectangle captured once at gesture start; every move is computed from it rather than
     * from the previous move, so deltas never pile up.
     */
    private Rect baseRect;

    private Point downPoint;
    private Point currentPoint;
    /**
     * Second pointer where a move event first reported it; pointerTwoCurrent below holds where it
     * is now.
     */
    private Point pointerTwoStart;
    private Point pointerTwoCurrent;
    /**
     * Zoom pivot: the centre of imageView.imageBounds at gesture start.
     */
    private Point startPoint;

    /**
     * Fractions of the image width and height that lie right of and below the pivot; saveBaseline
     * recomputes both, and 0.5 stands for a centred pivot.
     */
    private float scaleX = 0.5f;
    private float scaleY = 0.5f;

    /**
     * True when the gesture began outside frameRect; all of that gesture's later events then go to
     * the onOutside hooks.
     */
    private boolean outsideTouch = false;

    /**
     * 0 is idle with no grid drawn, 3 is just pressed, 1 is a one-finger drag and 2 is a pinch,
     * which stays set until the gesture ends.
     */
    public int touchMode = 0;

    private Paint gridPaint = new Paint();
    private DashPathEffect dashEffect;
    private Rect gridBounds;
    private Path gridPath;

    public CropView(Context context) {
        super(context);

        // Equal dash and gap lengths of ScreenHelper.dpToPx(3), built once and reused by every
        // grid draw.
        dashEffect = new DashPathEffect(new float[]{ ScreenHelper.dpToPx(3), ScreenHelper.dpToPx(3)  }, 0);
        gridBounds = new Rect();
        gridPath = new Path();
    }

    /*
     * 포인터간 거리 계산
     */
    public static double distance(Point point1, Point point2) {
        // Straight-line distance in pixels; pinch zoom uses the ratio of two of these.
        return Math.sqrt(Math.pow(point2.x - point1.x, 2) +
                Math.pow(point2.y - point1.y, 2));
    }

    /*
     * 이미지가 크롭뷰 밖에 있을 경우 스냅하여 위치시킨다
     */
    private void snapImageInside() {
        // Moves the image by the smallest shift that puts its edges back outside this view's edges
        // on each axis. For example, with the view at translationX 0 and 300 wide, and the image
        // at -150 and 400 wide, the image's right edge at 250 falls short of 300, so dx is 50 and
        // the image ends at -100.
        float tx = imageView.getTranslationX();
        int ty = (int) imageView.getTranslationY();

        int w = imageView.getWidth();
        int h = imageView.getHeight();

        float dx = 0, dy = 0;

        // The left-edge test runs first, so when the image is narrower than the view only its left
        // edge gets aligned.
        if (tx > getTranslationX()) {
            dx = getTranslationX() - tx;
        } else if (tx + w < getTranslationX() + getWidth()) {
            dx = (getTranslationX() + getWidth()) - (tx + w);
        }

        if (ty > getTranslationY()) {
            dy = getTranslationY() - ty;
        } else if (ty + h < getTranslationY() + getHeight()) {
            dy = (getTranslationY() + getHeight()) - (ty + h);
        }

        imageView.animate().translationX(tx + dx).translationY(ty + dy).setDuration(100).start();
    }

    /*
     * 핀치줌/이동 동작에 필요한 정보 저장
     */
    public void saveBaseline() {
        // The null checks make this a once-per-gesture capture; resetTouchState nulls both fields
        // so the next press captures them again.
        if (baseRect == null) {
            baseRect = new Rect();
            baseRect.set((int) imageView.getTranslationX(), (int) imageView.getTranslationY(),
                    (int) imageView.getTranslationX() + imageView.getWidth(),
                    (int) imageView.getTranslationY() + imageView.getHeight());


            // 핀치줌 시 기준점에 따라 이미지가 이동하므로 (이미지 중심이 기준)
            // 이미지 뷰 좌상단과 이미지 영역 중심의 거리를 계산하여 기준점을 잡아준다
            int absDistX = Math.abs(baseRect.left - imageView.imageBounds.centerX());
            // Example: baseRect left 0 and 1000 wide with an imageBounds centre x of 400 gives
            // absDistX 400 and scaleX 0.6. The zoom then puts 40% of the new width left of the
            // pivot and 60% right of it.
            int absDistY = Math.abs(baseRect.top - imageView.imageBounds.centerY());

            scaleX = (float) (baseRect.width() - absDistX) / baseRect.width();
            scaleY = (float) (baseRect.height() - absDistY) / baseRect.height();
        }

        if (startPoint == null) {
            startPoint = new Point();
            startPoint.set(imageView.imageBounds.centerX(), imageView.imageBounds.centerY());
        }
    }

    /*
     * View 외부 영역 터치 시
     */
    public void onOutsideTouchDown(Point downPoint) {}
    public void onOutsideTouchMove(int touches, Point downPoint, Point currentPoint, Point ptStartPos, Point ptCurrentPos) {}
    public void onOutsideTouchUp() {}

    /*
     * View 안의 영역 터치 시
     */
    public void onTouchMove(int touches, Point downPoint, Point currentPoint, Point ptStartPos, Point ptCurrentPos) {

        // Drag: the offset is always measured from the press point and applied to baseRect, so
        // each move replaces the previous one.
        if (touches == 1) {     // 이미지 이동

            if (downPoint == null) return;

            int dx = currentPoint.x - downPoint.x;
            int dy = currentPoint.y - downPoint.y;


            // 세로 이동량이 프레임 높이보다 큰 경우는 이동불가
            if(frameRect.height() < dy) return;

            // 가로 이동량이 프레임 너비보다 큰 경우는 이동불가
			if(frameRect.width() < dx) return ;
			
            if (movedRect == null) {
                movedRect = new Rect();
            }

            movedRect.set(baseRect.left + dx, baseRect.top + dy,
                    baseRect.right + dx, baseRect.bottom + dy);

            // If the full move would uncover part of the frame, try moving only horizontally
            // (keeping the current y), then only vertically (keeping the current x); if neither
            // keeps the frame covered, the image stays put.
            if (!movedRect.contains(frameRect)) {

                movedRect.set(baseRect.left + dx, (int) imageView.getTranslationY(),
                        baseRect.right + dx, (int) imageView.getTranslationY() + imageView.getHeight());

                if (!movedRect.contains(frameRect)) {

                    movedRect.set((int) imageView.getTranslationX(), baseRect.top + dy,
                            (int) imageView.getTranslationX() + imageView.getWidth(), baseRect.bottom + dy);

                    if (!movedRect.contains(frameRect)) return;
                }
            }

            imageView.placeAt(movedRect.left, movedRect.top, movedRect.width(), movedRect.height(), null);
        }

        else if (touches == 2) {    // 줌 아웃 & 인

            // This branch reads the fields, not the parameters, and onTouchEvent passes the same
            // objects. Example: fingers 200 px apart at start and 300 px now give a scale of 1.5,
            // turning an 800 px wide baseline into 1200 px.
            double startDistance = distance(pointerTwoStart, this.downPoint);    // 처음 두포인터간 거리
            double currentDistance = distance(pointerTwoCurrent, this.currentPoint);  // 변화한 두포인터간 거리
            float scale = (float) (currentDistance / startDistance);    // 스케일 팩터 계산

            float w = baseRect.width() * scale; // 팩터를 적용해서 새로운 사이즈를 계산
            float h = baseRect.height() * scale;

            // 최소 사이즈 체크
            if (w < ScreenHelper.dpToPx(150) || h < ScreenHelper.dpToPx(150)) {
                // Below the 150 dp floor the current size is kept, so the image simply stops
                // shrinking.
                w = imageView.getWidth();
                h = imageView.getHeight();
            }

            // 최대 사이즈 체크
            if (w > ScreenHelper.dpToPx(1500)) {
                // Width is capped at 1500 dp and height is scaled by the same factor, keeping the
                // baseline aspect ratio.
                float tempScale = (float) ScreenHelper.dpToPx(1500) / (float) baseRect.width();
                w = baseRect.width() * tempScale;
                h = baseRect.height() * tempScale;
            }

            // 최소 사이즈 크기보다 작아질 경우는 cropRect size로 조정
            if (w < imageView.cropBounds.width()) {
                w = imageView.cropBounds.width();
            }
            // Width and height are raised to cropBounds separately, so this clamp can change the
            // aspect ratio.
            if (h < imageView.cropBounds.height()) {
                h = imageView.cropBounds.height();
            }

            //크롭 사이즈 보다 작으면 작업취소.
            if (!(w >= frameRect.width() && h >= frameRect.height())) return;

            RectF scaledRect = new RectF();

            // 기준점이 정확하게 되는 축소확대
            Log.d("VELVELOR", "scaleFactory X = " + scaleX + " ,  Y = " + scaleY);
            // Scales about startPoint: scaleX of the new width goes right of the pivot and the
            // rest goes left, and likewise vertically, so the point under the pivot stays fixed.
            scaledRect.set(startPoint.x - (w * (1 - scaleX)), startPoint.y - (h * (1 - scaleY)), startPoint.x + (w * scaleX), startPoint.y + (h * scaleY));

            imageView.placeAt((int) scaledRect.left, (int) scaledRect.top, (int) scaledRect.width(), (int) scaledRect.height(), null);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The grid is drawn only during a gesture; mode 3, set on press, already shows it before
        // any movement.
        if (touchMode == 0) return;

        gridPaint.setColor(Color.WHITE);
        gridPaint.setStrokeWidth(ScreenHelper.dpToPx(2));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setPathEffect(dashEffect);

        // Draws two vertical and two horizontal lines at one and two thirds; a 300 px wide view
        // gets lines at x 100 and 200.
        for (int i = 1; i <= 2; i++) {
            gridPath.moveTo(gridBounds.left + (gridBounds.width() * i / 3), gridBounds.top);
            gridPath.lineTo(gridBounds.left + (gridBounds.width() * i / 3), gridBounds.bottom);

            gridPath.moveTo(gridBounds.left, gridBounds.top + (gridBounds.height() * i / 3));
            gridPath.lineTo(gridBounds.right, gridBounds.top + (gridBounds.height() * i / 3));
        }

        canvas.drawPath(gridPath, gridPaint);

        // Reset after drawing so the path does not collect lines across frames.
        gridPath.reset();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // gridBounds left and top stay 0, so the grid spans the whole view.
        gridBounds.right = w;
        gridBounds.bottom = h;

        super.onSizeChanged(w, h, oldW, oldH);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (frameRect == null) break;

                touchMode = 3;

                downPoint = new Point((int) event.getX(), (int) event.getY());
                // frameRect sits at 0,0, so it can be compared directly with the event's
                // view-local coordinates.
                outsideTouch = !frameRect.contains(downPoint.x, downPoint.y);

                if (outsideTouch) {
                    onOutsideTouchDown(downPoint);
                } else {
                    saveBaseline();
                }

                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:

                if (currentPoint == null) {
                    currentPoint = new Point();
                }
                currentPoint.set((int) event.getX(), (int) event.getY());

                int pc = event.getPointerCount();

                if (pc == 1) {
                    // keep zoom mode if two touches were detected before,
                    // otherwise set transform mode to drag
                    // (in this case, the user lifted one finger)
                    if (touchMode == 2) break;

                    touchMode = 1;

                } else if (pc == 2) {
                    touchMode = 2;

                    // The second pointer's start is taken at the first move that reports it and
                    // kept for the rest of the gesture.
                    if (pointerTwoStart == null) {
                        pointerTwoStart = new Point((int) event.getX(1), (int) event.getY(1));
                    }

                    if (pointerTwoCurrent == null) {
                        pointerTwoCurrent = new Point();
                    }

                    pointerTwoCurrent.set((int) event.getX(1), (int) event.getY(1));
                }

                if (outsideTouch) {
                    onOutsideTouchMove(pc, downPoint, currentPoint, pointerTwoStart, pointerTwoCurrent);
                } else {
                    onTouchMove(pc, downPoint, currentPoint, pointerTwoStart, pointerTwoCurrent);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (outsideTouch) {
                    onOutsideTouchUp();
                }
                // Setting touchMode to 0 before invalidate makes the redraw drop the grid.
                resetTouchState(event);

                imageView.invalidate();
                invalidate();
                break;
        }

        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    public void setCropFrame(Rect frame) {
        // Only the frame's size is kept; it is moved to 0,0 to match this view's local touch
        // coordinates.
        frameRect = new Rect(0, 0, frame.width(), frame.height());
        setFrame(frameRect);
    }


    public void resetTouchState(MotionEvent e) {
        movedRect = null;
        baseRect = null;

        startPoint = null;

        downPoint = null;
        pointerTwoStart = null;
        currentPoint = null;
        pointerTwoCurrent = null;
        touchMode = 0;
        snapImageInside();
    }
}
