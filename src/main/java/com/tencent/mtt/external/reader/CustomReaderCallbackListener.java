/*
 * Bridges the document reader's callbacks to this app. callbackAction routes numeric action types
 * to handlers, while the gesture callbacks do nothing. The handlers share state: action 19 stores
 * the real file type in realType, which later ready events check. totalPage comes from a finished
 * Word load or from PDF page changes, and targetPage is a one-time, 1-based jump target. Page
 * changes update a lazily built counter overlay in flContent and are forwarded to the
 * ReaderCallback, and failures show a file-open error through ReaderErrorHandler.
 */
package com.tencent.mtt.external.reader;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.selravel.office.constant.ReaderParamKey;
import com.selravel.office.constant.EventCode;
import com.selravel.office.reader.ReaderCallback;
import com.selravel.office.reader.ReaderError;
import com.selravel.office.reader.DensityUtils;
import com.selravel.office.reader.ReaderErrorHandler;

import java.lang.reflect.Method;

/**
 * 自定义回调监听器，主要目的为接入自己的业务逻辑，例如点击事件、滑动事件等
 */

public class CustomReaderCallbackListener implements IReaderCallbackListener {
    private static final String TAG = "CustomReaderCallbackListener";

    // 文件类型常量
    private static final String PDF_TYPE = "pdf";
    private static final String DOC_TYPE = "doc";
    private static final String DOCX_TYPE = "docx";
    private static final String PPT_TYPE = "ppt";
    private static final String PPTX_TYPE = "pptx";

    private final Context mContext;
    private final FrameLayout flContent;
    private final ReaderCallback iSealReaderCallback;
    /**
     * Clamps the jump target. It stays 0 until a finished Word load or a PDF page change sets it,
     * and executePageJump does nothing while it is 0.
     */
    private int totalPage;
    /**
     * A null or non-positive value means no jump; it is set to null once a jump has run.
     */
    private Integer targetPage;
    /**
     * Null means calculatePageHeight uses flContent's width instead.
     */
    private Integer readViewWidth;
    /**
     * Set by action 19 and null before that, which makes every type check return false.
     */
    private String realType;

    // UI显示相关常量
    private TextView tvPageCount;
    private static final float TEXT_SIZE_SP = 14f;
    private static final float CORNER_RADIUS_DP = 6f;
    private static final int PAGE_NUMBER_PADDING_DP = 8;
    /**
     * ARGB string: black with alpha 0x80.
     */
    private static final String BACKGROUND_COLOR = "#80000000";


    /**
     * 构造函数
     *
     * @param mContext            上下文
     * @param flContent           内容布局
     * @param targetPage          目标页数
     * @param readViewWidth       阅读视图宽度
     * @param iSealReaderCallback 外部回调
     */
    public CustomReaderCallbackListener(Context mContext, FrameLayout flContent,
                                        Integer targetPage, Integer readViewWidth, ReaderCallback iSealReaderCallback) {
        // Only stores its arguments; nothing is added to flContent until the first page-change
        // event.
        this.mContext = mContext;
        this.flContent = flContent;
        this.targetPage = targetPage;
        this.readViewWidth = readViewWidth;
        this.iSealReaderCallback = iSealReaderCallback;
    }

    /**
     * 处理阅读器事件回调
     *
     * @param actionType 事件类型
     * @param arg1       事件参数1
     * @param arg2       事件参数2
     */
    @Override
    public void callbackAction(int actionType, Object arg1, Object arg2) {
        try {
            // Exceptions from any handler are caught below so the reader keeps running, for
            // example a ClassCastException when arg1 is not a Bundle or a NullPointerException
            // from a null bundle.
            switch (actionType) {
                case 12:
                case 303:
                case 103:
                    handleDocumentReadyEvent(actionType, arg2);
                    // The Word scale reset runs even without a target page, because only
                    // handleDocumentReadyEvent returns early in that case.
                    if (actionType == 303 && isWordType()) {
                        setScaleAndCenter();
                    }
                    break;
                case 19: // 文件真实类型
                    handleDocumentTypeEvent((Bundle) arg1);
                    break;
                case 1: // 页码变化
                    handlePageChangeEvent((Bundle) arg1);
                    break;
                case 210: // 错误
                    handleErrorEvent((Bundle) arg1);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // 继续运行
        }
    }

    /**
     * 缩放开始时调用
     *
     * @param ratio ratio
     */
    @Override
    public void onScaleBegin(float ratio) {

    }

    /**
     * 缩放结束时调用
     *
     * @param ratio ratio
     */
    @Override
    public void onScaleEnd(float ratio) {

    }


    /**
     * 滑动开始时调用
     *
     * @param y y
     */
    @Override
    public void onScrollBegin(float y) {

    }

    /**
     * 滑动过程中调用
     *
     * @param y y
     */
    @Override
    public void onScroll(float y) {

    }

    /**
     * 滑动结束时调用
     *
     * @param y y
     */
    @Override
    public void onScrollEnd(float y) {

    }

    /**
     * 用户单次点击是调用的方法 类似 onClick 点击事件
     *
     * @param x x
     * @param y y
     */
    @Override
    public void onSingleTap(int x, int y) {

    }

    /**
     * 滚动条比例变化时调用
     *
     * @param ratio ratio
     */
    @Override
    public void notifyScrollThumbRatio(float ratio) {
        // 暂不处理此回调事件
    }

    /**
     * 文档打开失败时调用此方法
     */
    @Override
    public void openBookFailed() {
        // Runs outside callbackAction, so its catch does not cover exceptions here.
        ReaderErrorHandler.getInstance().showError(mContext, flContent, ReaderError.INIT_ERROR_FILE_OPEN, iSealReaderCallback);
    }

    /**
     * 处理文档类型回调事件
     *
     * @param bundle 包含文档类型信息的Bundle对象
     */
    private void handleDocumentTypeEvent(Bundle bundle) {
        if (bundle != null) {
            // A null bundle leaves realType as it was.
            realType = bundle.getString("realtype");
        }
    }

    /**
     * 处理文档加载完成事件
     *
     * @param actionType 事件类型
     * @param arg2       事件参数
     */
    private void handleDocumentReadyEvent(int actionType, Object arg2) {
        // After a jump clears targetPage, every later ready event returns here.
        if (targetPage == null || targetPage <= 0) {
            return;
        }

        Bundle bundle;
        switch (actionType) {
            case 303: // doc,docx
                bundle = (Bundle) arg2;
                handleDocReadyEvent(bundle);
                break;
            case 12: // pdf
                // Here the jump also needs totalPage, which for PDFs only a page-change event
                // sets.
                if (!PDF_TYPE.equalsIgnoreCase(realType)) {
                    return;
                }
                executePageJump();
                break;
            case 103: // ppt
                if (!isPowerPointType()) {
                    return;
                }
                executePageJump();
                break;
            default:
                return;
        }
    }

    /**
     * 判断是否为PowerPoint类型文档
     *
     * @return true if PPT type
     */
    private boolean isPowerPointType() {
        return PPT_TYPE.equalsIgnoreCase(realType) || PPTX_TYPE.equalsIgnoreCase(realType);
    }

    /**
     * 判断是否为Word类型文档
     *
     * @return true if Word type
     */
    private boolean isWordType() {
        return DOC_TYPE.equalsIgnoreCase(realType) || DOCX_TYPE.equalsIgnoreCase(realType);
    }

    /**
     * 处理DOC文档加载完成事件
     *
     * @param bundle 包含文档信息的Bundle对象
     */
    private void handleDocReadyEvent(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        // Unfinished loads are ignored. A missing "totalpage" key yields 0, which makes the jump a
        // no-op.
        boolean isFinish = bundle.getBoolean("finish", false);
        if (!isFinish) {
            return;
        }

        totalPage = bundle.getInt("totalpage", 0);
        // A finished event for a non-Word type still records totalPage but does not jump.
        if (isWordType()) {
            executePageJump();
        }
    }

    /**
     * 执行页面跳转
     */
    private void executePageJump() {
        if (totalPage <= 0) {
            return;
        }

        // The reader view is taken to be flContent's first child; without it there is nothing to
        // scroll.
        final View mainView = flContent.getChildAt(0);
        if (mainView == null) {
            return;
        }

        // The scroll is posted so that work already queued on the view, such as layout, runs
        // first.
        mainView.post(new Runnable() {
            @Override
            public void run() {
                // An earlier posted jump has already run and cleared the target.
                if (targetPage == null) return;
                // Example: targetPage 10 with totalPage 4 lands on page 4. A PDF with width 1000
                // px has a page height of 1371, so page 3 gives scrollY 2 × 1371 = 2742.
                int validTargetPage = Math.min(targetPage, totalPage);

                int scrollY = (validTargetPage - 1) * calculatePageHeight();
                mainView.scrollTo(0, scrollY);

                targetPage = null; // 重置目标页
            }
        });
    }

    /**
     * 使用反射将缩放比例设置为 1
     */
    private void setScaleAndCenter() {
        final View mainView = flContent.getChildAt(0);
        if (mainView == null) {
            return;
        }

        // Deferred like the page jump so the view has processed its queued work first.
        mainView.post(new Runnable() {
            @Override
            public void run() {
                // getDeclaredMethod searches only mainView's own runtime class, not its
                // superclasses; without setScale(float) there, nothing changes.
                try {
                    // 使用反射将缩放比例设置为 1
                    Method setScaleMethod = mainView.getClass().getDeclaredMethod("setScale", float.class);
                    setScaleMethod.setAccessible(true);
                    setScaleMethod.invoke(mainView, 1.0f);

                    // 移动内容让页面居中
                    scrollLeftImmediately(mainView, 1000);
                } catch (NoSuchMethodException e) {
                    // 方法不存在时静默处理
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        });
    }

    /**
     * 立刻向左移动指定像素
     *
     * @param view  要移动的View
     * @param pixel 移动像素数
     */
    private void scrollLeftImmediately(View view, int pixel) {
        if (view == null) return;

        // Example: scrollX 1500 becomes 500, while scrollX 600 would give -400 and is clamped to
        // 0. The vertical position is kept.
        int targetPosition = view.getScrollX() - pixel;
        int finalX = Math.max(targetPosition, 0);

        view.scrollTo(finalX, view.getScrollY());
    }

    /**
     * 计算页面高度
     *
     * @return 页面高度（像素）
     */
    private int calculatePageHeight() {
        // 如果未传入readViewWidth，则使用flContent的宽度
        int pageWidth = (readViewWidth != null) ? readViewWidth : flContent.getWidth();

        // 计算页面宽度
        float contentWidth = pageWidth * 0.97f;

        // 根据文档类型计算高度比例
        float heightRatio = PDF_TYPE.equalsIgnoreCase(realType) ? 1.414f : 1.333f;

        // Example: width 1000 gives 970, so a PDF gives 970 × 1.414 = 1371.58, truncated to 1371,
        // and other types give 970 × 1.333 = 1293. Before flContent is laid out, a null
        // readViewWidth means width 0 and page height 0.
        return (int) (contentWidth * heightRatio);
    }

    /**
     * 处理页面变化事件
     *
     * @param bundle 页面信息Bundle
     */
    private void handlePageChangeEvent(Bundle bundle) {
        // getInt returns 0 for a missing key, so such a bundle shows 0/0.
        int curPage = bundle.getInt("cur_page");
        int pageCount = bundle.getInt("page_count");

        // 更新页码显示
        updatePageNumberDisplay(curPage, pageCount);

        // 通知外部回调
        notifyPageChangeToCallback(curPage, pageCount);

        // 特殊处理PDF类型
        if (PDF_TYPE.equalsIgnoreCase(realType)) {
            // For PDFs this is the only source of totalPage, so a jump on action 12 needs at least
            // one earlier page change.
            this.totalPage = pageCount;
        }
    }

    /**
     * 更新页码显示
     *
     * @param currentPage 当前页
     * @param totalPages  总页数
     */
    private void updatePageNumberDisplay(int currentPage, int totalPages) {
        // Built on the first page change and reused after that.
        if (tvPageCount == null) {
            initializePageNumberView();
        }

        // Shows for example "3/10" using the default locale. It is raised each time so that views
        // added to flContent later do not cover it.
        tvPageCount.setText(String.format("%d/%d", currentPage, totalPages));
        tvPageCount.bringToFront(); // 确保显示在最顶层
    }

    /**
     * 初始化页码显示View并设置圆角背景
     */
    private void initializePageNumberView() {
        tvPageCount = new TextView(mContext);
        tvPageCount.setTextColor(Color.WHITE);
        // setTextSize(float) takes scaled pixels, so the size follows the user's font setting.
        tvPageCount.setTextSize(TEXT_SIZE_SP);
        tvPageCount.setGravity(Gravity.CENTER);

        // 创建圆角背景
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.parseColor(BACKGROUND_COLOR));
        drawable.setCornerRadius(DensityUtils.dp2px(mContext, CORNER_RADIUS_DP));
        tvPageCount.setBackground(drawable);

        // 设置布局参数
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Placed 10 dp from flContent's top-left corner, where FrameLayout puts children by
        // default.
        params.setMargins(DensityUtils.dp2px(mContext, 10), DensityUtils.dp2px(mContext, 10), 0, 0);

        // 设置内边距
        int paddingPx = DensityUtils.dp2px(mContext, PAGE_NUMBER_PADDING_DP);
        // Padding is 8 dp horizontally and half that vertically, for example 16 px and 8 px where
        // 8 dp equals 16 px.
        tvPageCount.setPadding(paddingPx, paddingPx / 2, paddingPx, paddingPx / 2);

        flContent.addView(tvPageCount, params);
    }

    /**
     * 通知页面变化回调
     *
     * @param curPage   当前页
     * @param pageCount 总页数
     */
    private void notifyPageChangeToCallback(int curPage, int pageCount) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(ReaderParamKey.curPage.name(), curPage);
        jsonObject.put(ReaderParamKey.pageCount.name(), pageCount);
        // Sent with event A1011's code and message; the JSON holds the two page numbers under the
        // ReaderParamKey names.
        iSealReaderCallback.callback(mContext, EventCode.A1011.getCode(), EventCode.A1011.getMsg(), jsonObject);
    }

    /**
     * 处理错误事件
     *
     * @param bundle 包含错误信息的Bundle对象
     */
    private void handleErrorEvent(Bundle bundle) {
        int errCode =  bundle.getInt("errcode");
        String errMsg =  bundle.getString("errmsg");
        // Shows the same INIT_ERROR_FILE_OPEN error as openBookFailed. A null bundle throws above
        // and is caught in callbackAction.
        ReaderErrorHandler.getInstance().showError(mContext, flContent, ReaderError.INIT_ERROR_FILE_OPEN, iSealReaderCallback);
    }
}
