package com.belravo.trillian.android;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;

import androidx.emoji2.text.EmojiCompat;

public class MessageContainer extends BoxContainer {
    /**
     * Static, so the layer filter is shared by all containers. A value of 0 draws every layer.
     */
    private static int layersToDraw_ = 0;
    private boolean isTextFocusable_;
    private Rect drawRect_;
    private boolean applyAlphaToText_apply_;
    private int applyAlphaToText_alpha_;

    /**
     * One styled run of text inside a line. textBlock_ holds the run as currently split for
     * layout, and textBlockOrig_ holds the unsplit text it can be reset from.
     */
    protected class TextElement extends BoxContainer.ContainerElement {
        protected StringBuilder textBlock_ = new StringBuilder(7);
        protected StringBuilder textBlockOrig_ = new StringBuilder(7);
        protected FontPaint font_;
        protected int width_;
        protected int height_;
        protected float backgroundRoundRectCornerRx_;
        protected float backgroundRoundRectCornerRy_;
        protected boolean fillBackground_ = false;
        protected int backColor_;
        protected int cursorPos_;
        protected Paint backgroundPaint_ = new Paint(7);
        private int maxFontBaseLine_;
        private int maxFontHeight_;
        private int textAscent_;
        private int textDescent_;
        private int maxTextAscent_;
        private int maxTextDescent_;
        private int maxHeightForTextOnlyElements_;
        private StaticLayout bidiLayout_;
        private boolean useBidiStuff_ = false;
        private int bidiDirectionLocal_ = 0;
        private int bidiDirectionInOriginalFullText_ = 0;
        private boolean hasEmojiInside_ = false;
        private RectF rectTmpF_ = new RectF();
        private boolean isInOptimizedRenderingChain_ = false;
        private StringBuilder textOptimizedRenderingChain_ = null;
        private StaticLayout textOptimizedRenderingChainLayout_ = null;
        private StaticLayout emojiCompatLayout = null;
        protected Rect backgroundRoundRectMargin_ = new Rect();
        protected int countOfEmojiCharsAndContainsOnlyThat_ = 0;

        protected final int getTextDesiredWidth(String text) {
            if (this.font_ == null) {
                return 0;
            }
            if (text != null && text.length() > 0) {
                // Fast path: plain advance measurement when neither bidi layout nor EmojiCompat is
                // in use.
                if (!this.useBidiStuff_ && !TrillianApplication.UseEmojiCompatLib()) {
                    return this.font_.getAdvance(text);
                }
                // EmojiCompat may replace emoji with its own spans, so the width is measured on
                // the processed text.
                if (this.hasEmojiInside_) {
                    SpannableStringBuilder sText = new SpannableStringBuilder(text);
                    CharSequence processedText = EmojiCompat.get().process(sText);
                    // Rounded up so a fractional width never makes the drawn text wider than the
                    // space reserved for it.
                    return (int) Math.ceil(StaticLayout.getDesiredWidth(processedText, 0, processedText.length(), this.font_));
                }
                return (int) Math.ceil(StaticLayout.getDesiredWidth(text, this.font_));
            }
            return 0;
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected void ResetTemporaryStates() {
            this.zeroWidthFlags_ = 0;
            Assign(this.textBlockOrig_.toString(), true);
        }

        TextElement Break(int index) {
            // A break at either end would leave an empty half, so null means "not split".
            if (index >= this.textBlock_.length()) {
                return null;
            }
            if (index <= 0) {
                return null;
            }
            int firstHalfWidth = getTextDesiredWidth(this.textBlock_, 0, index);
            TextElement te = CreateInstance(this.font_, this.backColor_);
            char[] secondHalfStr = new char[this.textBlock_.length() - index];
            StringBuilder stringBuilder = this.textBlock_;
            stringBuilder.getChars(index, stringBuilder.length(), secondHalfStr, 0);
            te.textBlock_.append(secondHalfStr);
            this.textBlock_.setLength(index);
            InitBidiState();
            te.InitBidiState();
            // The halves' widths always sum to the old width_. Only the first half is measured;
            // the second gets the remainder.
            te.width_ = this.width_ - firstHalfWidth;
            this.width_ = firstHalfWidth;
            te.bidiDirectionInOriginalFullText_ = this.bidiDirectionInOriginalFullText_;
            int oldCursorPos = this.cursorPos_;
            // A cursor inside the second half is rebased onto it; otherwise the new element starts
            // at 0. The first half's cursor is clamped to its last character.
            te.cursorPos_ = oldCursorPos >= index ? oldCursorPos - index : 0;
            this.cursorPos_ = Math.max(0, Math.min(this.textBlock_.length() - 1, this.cursorPos_));
            // Right-to-left text: the element that stays first holds the visually first half.
            if (this.bidiDirectionLocal_ == 1) {
                StringBuilder sBuf = this.textBlock_;
                this.textBlock_ = te.textBlock_;
                te.textBlock_ = sBuf;
                int tmp = this.width_;
                this.width_ = te.width_;
                te.width_ = tmp;
                int tmp2 = this.cursorPos_;
                this.cursorPos_ = te.cursorPos_;
                te.cursorPos_ = tmp2;
                StaticLayout tmpLayout = this.bidiLayout_;
                this.bidiLayout_ = te.bidiLayout_;
                te.bidiLayout_ = tmpLayout;
            }
            // This runs after the right-to-left swap, so te copies state from this element with
            // its final text.
            te.AssignInstanceState(this);
            // Both layouts are rebuilt last, once text and widths are final.
            UpdateTextLayout();
            te.UpdateTextLayout();
            return te;
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected BoxContainer.ContainerElement BreakElement(int xOffset, int availableWidth, BoxContainer.ContainerElement.FocusAfterBreak targetElementArg) {
            if (availableWidth <= 0 || this.width_ <= 0) {
                return null;
            }
            // Start from a proportional estimate of how many characters fit. For example, 40
            // characters over a width of 400 with 150 available gives 15. The loops below then
            // correct the estimate by measuring.
            int strLen = (this.textBlock_.length() * availableWidth) / this.width_;
            if (strLen > this.textBlock_.length()) {
                strLen = this.textBlock_.length();
            }
            int prevEmojiBarrierIndex = -1;
            // In right-to-left text the part that fits is the tail of the block, so strLen becomes
            // the start of that tail. It is moved right until the tail's measured width fits.
            if (this.bidiDirectionLocal_ == 1) {
                strLen = this.textBlock_.length() - strLen;
                while (strLen >= 0 && strLen < this.textBlock_.length()) {
                    StringBuilder stringBuilder = this.textBlock_;
                    if (getTextDesiredWidth(stringBuilder, strLen, stringBuilder.length() - strLen) <= availableWidth) {
                        break;
                    }
                    strLen++;
                }
                // Do not split an emoji sequence: look back for one that spans the break point.
                int foundIndex = Math.max(0, strLen - 20);
                int lastEmojiBarrierIndex = -1;
                while (foundIndex <= strLen) {
                    int index = EmojiHelper.CheckForEmoji(this.textBlock_, foundIndex);
                    if (index > 0) {
                        prevEmojiBarrierIndex = foundIndex;
                        foundIndex = index - 1;
                        lastEmojiBarrierIndex = index;
                    }
                    foundIndex++;
                }
                // If the last sequence found straddles the break, the break moves to its end. The
                // whole emoji then stays out of the tail that fits.
                if (prevEmojiBarrierIndex >= 0 && prevEmojiBarrierIndex <= strLen && lastEmojiBarrierIndex >= strLen) {
                    strLen = lastEmojiBarrierIndex;
                }
                targetElementArg.onRestElement = this.cursorPos_ < strLen && this.bidiDirectionLocal_ == 1;
            } else {
                // Shrink until the prefix fits. strLen may reach 0, and Break then returns null,
                // so no split happens.
                while (strLen > 0 && strLen <= this.textBlock_.length() && getTextDesiredWidth(this.textBlock_, 0, strLen) > availableWidth) {
                    strLen--;
                }
                // Do not split an emoji sequence: look back for one that spans the break point.
                int foundIndex = Math.max(0, strLen - 20);
                int lastEmojiBarrierIndex = -1;
                while (foundIndex <= strLen) {
                    int index = EmojiHelper.CheckForEmoji(this.textBlock_, foundIndex);
                    if (index > 0) {
                        prevEmojiBarrierIndex = foundIndex;
                        foundIndex = index - 1;
                        lastEmojiBarrierIndex = index;
                    }
                    foundIndex++;
                }
                // If the last sequence found straddles the break, the break moves to its start.
                // The whole emoji then goes to the rest element.
                if (prevEmojiBarrierIndex >= 0 && prevEmojiBarrierIndex <= strLen && lastEmojiBarrierIndex >= strLen) {
                    strLen = prevEmojiBarrierIndex;
                }
                // Tells the caller whether the cursor ends up in the split-off element, so focus
                // can follow it.
                targetElementArg.onRestElement = this.cursorPos_ >= strLen && this.bidiDirectionLocal_ == 0;
            }
            return Break(strLen);
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected boolean JoinElements(BoxContainer.ContainerElement element, boolean joinFront) {
            if (!(element instanceof TextElement)) {
                return false;
            }
            TextElement te = (TextElement) element;
            // Only runs with the same style and the same zero-width flags can merge. Otherwise
            // false is returned and both stay separate.
            if (!IsStyleEqual(te) || this.zeroWidthFlags_ != te.zeroWidthFlags_) {
                return false;
            }
            if (this.bidiDirectionLocal_ == 0) {
                if (!joinFront) {
                    // When this element's cursor is not the one kept, the joined element's cursor
                    // is shifted past this text.
                    this.cursorPos_ = te.cursorPos_ + this.textBlock_.length();
                }
                this.textBlock_.append(te.textBlock_);
                this.width_ += te.width_;
                InitBidiState();
            } else {
                // In right-to-left text the joined text is prepended and cursorPos_ counts from
                // the end of the block. A front join therefore shifts the cursor by the inserted
                // length.
                if (joinFront) {
                    this.cursorPos_ += te.textBlock_.length();
                } else {
                    this.cursorPos_ = te.cursorPos_;
                }
                this.textBlock_.insert(0, te.textBlock_);
                this.width_ += te.width_;
                InitBidiState();
            }
            return true;
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected void FinalizeElementsFromCurrentLine(BoxContainer.ContainerElementContext cec) {
            // Copies the line-wide maxima gathered in the context, so every element on the line
            // aligns to the same baseline.
            ElementContext ec = (ElementContext) cec;
            this.maxFontBaseLine_ = ec.te_.maxFontBaseLine_;
            this.maxFontHeight_ = ec.te_.maxFontHeight_;
            this.maxTextAscent_ = ec.te_.maxTextAscent_;
            this.maxTextDescent_ = ec.te_.maxTextDescent_;
            this.maxHeightForTextOnlyElements_ = ec.te_.maxHeightForTextOnlyElements_;
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected int GetWidth() {
            // Zero-width elements take no space. Otherwise the background margins add to the text
            // width.
            return HasZeroWidthFlags() ? 0 : this.width_ + this.backgroundRoundRectMargin_.left + this.backgroundRoundRectMargin_.right;
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected int GetHeight() {
            return GetHeight(false);
        }

        protected int GetHeight(boolean WithoutMargins) {
            int fontHeight = 0;
            if (HasZeroWidthFlags()) {
                return 0;
            }
            int h = this.height_;
            FontPaint fontPaint = this.font_;
            if (fontPaint != null) {
                fontHeight = fontPaint.getHeight();
            }
            // The height is at least the font height, even when height_ is smaller.
            int h2 = Math.max(h, fontHeight);
            if (WithoutMargins) {
                return h2;
            }
            return h2 + this.backgroundRoundRectMargin_.top + this.backgroundRoundRectMargin_.bottom;
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected boolean MoveCursor(int eventType, int cursor, boolean leftOrRightOnly) {
            // A nonzero cursor, or a non-focusable element, jumps straight to the last character
            // (cursor >= 0) or to the first. True means the cursor is at an edge; false means it
            // moved within the element.
            if (cursor != 0 || !IsFocusable()) {
                this.cursorPos_ = cursor >= 0 ? this.textBlock_.length() - 1 : 0;
                return true;
            }
            this.cursorPos_ += eventType > 0 ? 1 : -1;
            if (this.cursorPos_ < 0 || this.cursorPos_ >= this.textBlock_.length()) {
                this.cursorPos_ = Math.max(0, Math.min(this.textBlock_.length() - 1, this.cursorPos_));
                return true;
            }
            return false;
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected void OnSetCursor(int eventType, int cursor, BoxContainer.ContainerElement prevElementDoNotModifyThis, boolean firstCalled) {
            this.cursorPos_ = 0;
            if (eventType < 0) {
                this.cursorPos_ = this.textBlock_.length() - 1;
            }
            // The clamp keeps the position at 0 for an empty block, since max(0, -1) is 0.
            this.cursorPos_ = Math.max(0, Math.min(this.textBlock_.length() - 1, this.cursorPos_));
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected void OnSetCursorPrecisePosition(int pos) {
            this.cursorPos_ = 0;
            int width = this.width_;
            if (width > 0) {
                // Proportional guess from the tap x. For example, 20 characters over width 200
                // with pos 55 past the line start gives index 5.
                this.cursorPos_ = (this.textBlock_.length() * (pos - this.lineCurrentFillWidth_)) / width;
                this.cursorPos_ = Math.max(0, Math.min(this.textBlock_.length() - 1, this.cursorPos_));
            }
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected int GetCursorX() {
            if (this.bidiDirectionLocal_ == 0) {
                int lineX = this.lineCurrentFillWidth_;
                StringBuilder stringBuilder = this.textBlock_;
                // The cursor x is the middle of the character at the cursor: the width before it
                // plus half its own width.
                int result = lineX + getTextDesiredWidth(stringBuilder, 0, this.cursorPos_);
                if (this.cursorPos_ < this.textBlock_.length()) {
                    return result + (getTextDesiredWidth(this.textBlock_, this.cursorPos_, 1) / 2);
                }
                return result;
            }
            // Right-to-left text: the cursor position counts from the end of the block.
            int lineX2 = this.lineCurrentFillWidth_;
            StringBuilder stringBuilder2 = this.textBlock_;
            // In right-to-left text the width of the last cursorPos_ characters is measured, since
            // the cursor counts from the end.
            int result2 = (lineX2 + getTextDesiredWidth(stringBuilder2, stringBuilder2.length() - this.cursorPos_, this.cursorPos_));
            if (this.cursorPos_ > 0) {
                return result2 + (getTextDesiredWidth(this.textBlock_, this.textBlock_.length() - this.cursorPos_, 1) / 2);
            }
            return result2;
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected BoxContainer.ContainerElement OnInsertNewElement(BoxContainer.ContainerElement e) {
            if (e instanceof TextElement) {
                TextElement newSibling = (TextElement) e;
                if (IsStyleEqual(newSibling)) {
                    // Rebuilds from the unsplit original text, so any current split content of
                    // textBlock_ is replaced before inserting. The result also becomes the new
                    // original text.
                    this.textBlock_.setLength(0);
                    this.textBlock_.append(this.textBlockOrig_);
                    if (this.bidiDirectionLocal_ == 0) {
                        this.textBlock_.insert(this.cursorPos_, newSibling.textBlock_);
                        this.textBlockOrig_.setLength(0);
                        this.textBlockOrig_.append(this.textBlock_);
                        this.countOfEmojiCharsAndContainsOnlyThat_ = EmojiHelper.IsContainsOnlyEmojiChars(this.textBlockOrig_, 10, true);
                    } else {
                        StringBuilder stringBuilder = this.textBlock_;
                        // In right-to-left text the cursor counts from the end, so the insert
                        // offset is length minus cursor.
                        stringBuilder.insert(stringBuilder.length() - this.cursorPos_, newSibling.textBlock_);
                        this.textBlockOrig_.setLength(0);
                        this.textBlockOrig_.append(this.textBlock_);
                        this.countOfEmojiCharsAndContainsOnlyThat_ = EmojiHelper.IsContainsOnlyEmojiChars(this.textBlockOrig_, 10, true);
                    }
                    this.width_ += newSibling.width_;
                    this.cursorPos_ += newSibling.textBlock_.length();
                    return this;
                }
            }
            // A differently styled element cannot merge, so this run is split at the cursor
            // instead. The result is null if the cursor is at either end.
            return Break(this.cursorPos_);
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected boolean OnRemoveElementBeforeCursor() {
            // Moving the cursor to the end makes the removal below act on the last position of the
            // block.
            this.cursorPos_ = this.textBlock_.length();
            return OnRemoveElementAtCursor();
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected boolean OnRemoveElementAtCursor() {
            int oldCursorPos = this.cursorPos_;
            // Nothing precedes a cursor at 0, so false is returned and nothing changes.
            if (oldCursorPos <= 0) {
                return false;
            }
            if (this.bidiDirectionLocal_ == 0) {
                int removeIndex = this.cursorPos_ = oldCursorPos - 1;
                // The width is reduced by the removed character's own advance rather than
                // re-measuring the whole block.
                this.width_ -= this.font_.getAdvance(this.textBlock_.charAt(removeIndex));
                this.textBlock_.deleteCharAt(this.cursorPos_);
                return true;
            }
            this.cursorPos_ = oldCursorPos - 1;
            int width = this.width_;
            FontPaint fontPaint2 = this.font_;
            StringBuilder stringBuilder3 = this.textBlock_;
            // Right-to-left indexing: with a block of 5 and a cursor of 1 after the decrement, the
            // character at index 3 is removed.
            this.width_ = width - fontPaint2.getAdvance(stringBuilder3.charAt((stringBuilder3.length() - this.cursorPos_) - 1));
            StringBuilder stringBuilder4 = this.textBlock_;
            stringBuilder4.deleteCharAt((stringBuilder4.length() - this.cursorPos_) - 1);
            return true;
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected void Draw(Canvas canvas) {
            // A layersToDraw_ of 0 means every layer is drawn. Otherwise only a container whose
            // preferred layer matches draws.
            if (MessageContainer.layersToDraw_ != 0
                    && MessageContainer.layersToDraw_ != MessageContainer.this.GetPreferredLayerToDraw()) {
                return;
            }
            if (HasZeroWidthFlags()) {
                return;
            }
            // Skip elements outside a non-empty draw rectangle.
            if (MessageContainer.this.drawRect_.right - MessageContainer.this.drawRect_.left > 0
                    && MessageContainer.this.drawRect_.bottom - MessageContainer.this.drawRect_.top > 0
                    && !MessageContainer.this.drawRect_.intersects(this.lineCurrentFillWidth_, this.y_,
                    this.lineCurrentFillWidth_ + GetWidth(), this.y_ + GetHeight())) {
                return;
            }
            int savedColor = 0;
            if (this.fillBackground_) {
                this.rectTmpF_.set(this.lineCurrentFillWidth_, this.y_ + this.maxFontBaseLine_ - this.font_.getBaseline(),
                        this.lineCurrentFillWidth_ + GetWidth(), this.y_ + this.maxFontBaseLine_ - this.font_.getBaseline() + GetHeight());
                int backgroundColor;
                if (MessageContainer.this.applyAlphaToText_apply_) {
                    backgroundColor = this.backgroundPaint_.getColor();
                    // Only the alpha byte is replaced: for example, 0xFF336699 with alpha 0x80
                    // becomes 0x80336699. The paint's own color is restored after drawing.
                    this.backgroundPaint_.setColor(backgroundColor & 0xffffff | MessageContainer.this.applyAlphaToText_alpha_ << 24);
                } else {
                    backgroundColor = 0;
                }
                canvas.drawRoundRect(this.rectTmpF_, this.backgroundRoundRectCornerRx_, this.backgroundRoundRectCornerRy_,
                        this.backgroundPaint_);
                if (MessageContainer.this.applyAlphaToText_apply_) {
                    this.backgroundPaint_.setColor(backgroundColor);
                }
            }
            StaticLayout chainLayout = this.textOptimizedRenderingChainLayout_;
            if (chainLayout != null) {
                int x = this.lineCurrentFillWidth_ + this.backgroundRoundRectMargin_.left;
                int y = this.y_ + this.maxFontBaseLine_ - this.font_.getBaseline() + (this.maxHeight_ - GetHeight()) * 0 / 2
                        + this.backgroundRoundRectMargin_.top;
                // On lines taller than their tallest text-only element, the text is centered in
                // the extra height.
                if (this.maxHeight_ > this.maxHeightForTextOnlyElements_) {
                    y = (int) (y + (this.maxHeight_ - this.maxHeightForTextOnlyElements_) / 2.0);
                }
                // Layouts draw at the origin, so the canvas is moved to the element and moved back
                // afterwards. This leaves the canvas unchanged for the next element.
                canvas.translate(x, y);
                if (MessageContainer.this.applyAlphaToText_apply_) {
                    savedColor = this.textOptimizedRenderingChainLayout_.getPaint().getColor();
                    this.textOptimizedRenderingChainLayout_.getPaint()
                            .setColor(0xffffff & savedColor | MessageContainer.this.applyAlphaToText_alpha_ << 24);
                }
                this.textOptimizedRenderingChainLayout_.draw(canvas);
                if (MessageContainer.this.applyAlphaToText_apply_) {
                    this.textOptimizedRenderingChainLayout_.getPaint().setColor(savedColor);
                }
                canvas.translate(-x, -y);
            } else if (this.bidiLayout_ != null) {
                // Elements inside an optimized rendering chain are drawn by the chain's head.
                if (this.textOptimizedRenderingChain_ == null && this.isInOptimizedRenderingChain_) {
                    return;
                }
                int x = this.lineCurrentFillWidth_ + this.backgroundRoundRectMargin_.left;
                int y = this.y_ + this.maxFontBaseLine_ - this.font_.getBaseline() + (this.maxHeight_ - GetHeight()) * 0 / 2
                        + this.backgroundRoundRectMargin_.top;
                if (this.maxHeight_ > this.maxHeightForTextOnlyElements_) {
                    y = (int) (y + (this.maxHeight_ - this.maxHeightForTextOnlyElements_) / 2.0);
                }
                canvas.translate(x, y);
                if (MessageContainer.this.applyAlphaToText_apply_) {
                    savedColor = this.bidiLayout_.getPaint().getColor();
                    this.bidiLayout_.getPaint().setColor(0xffffff & savedColor | MessageContainer.this.applyAlphaToText_alpha_ << 24);
                }
                this.bidiLayout_.draw(canvas);
                if (MessageContainer.this.applyAlphaToText_apply_) {
                    this.bidiLayout_.getPaint().setColor(savedColor);
                }
                canvas.translate(-x, -y);
            } else if (this.emojiCompatLayout != null) {
                if (this.textOptimizedRenderingChain_ == null && this.isInOptimizedRenderingChain_) {
                    return;
                }
                int x = this.lineCurrentFillWidth_ + this.backgroundRoundRectMargin_.left;
                int y = this.y_ + this.maxFontBaseLine_ - this.font_.getBaseline() + (this.maxHeight_ - GetHeight()) * 0 / 2
                        + this.backgroundRoundRectMargin_.top;
                if (this.maxHeight_ > this.maxHeightForTextOnlyElements_) {
                    y = (int) (y + (this.maxHeight_ - this.maxHeightForTextOnlyElements_) / 2.0);
                }
                canvas.translate(x, y);
                if (MessageContainer.this.applyAlphaToText_apply_) {
                    savedColor = this.emojiCompatLayout.getPaint().getColor();
                    this.emojiCompatLayout.getPaint()
                            .setColor(0xffffff & savedColor | MessageContainer.this.applyAlphaToText_alpha_ << 24);
                }
                this.emojiCompatLayout.draw(canvas);
                if (MessageContainer.this.applyAlphaToText_apply_) {
                    this.emojiCompatLayout.getPaint().setColor(savedColor);
                }
                canvas.translate(-x, -y);
            } else {
                StringBuilder chainText = this.textOptimizedRenderingChain_;
                // Chain members without their own chain text are drawn by the chain head, which
                // draws the joined text in one call.
                if (chainText == null && this.isInOptimizedRenderingChain_) {
                    return;
                }
                if (chainLayout == null) {
                    StringBuilder text = chainText == null || !this.isInOptimizedRenderingChain_
                            ? this.textBlock_ : chainText;
                    float textX = this.lineCurrentFillWidth_ + this.backgroundRoundRectMargin_.left;
                    float baseY = (float) (this.y_ + this.backgroundRoundRectMargin_.top + this.textAscent_ * 0 + this.height_ * 0
                            - this.font_.descent() * 0.0F + (this.maxHeight_ - GetHeight()) * 0 / 2
                            + (this.font_.getHeight() - this.font_.descent() + this.textDescent_ / 2.0))
                            + (this.maxFontBaseLine_ - this.font_.getBaseline());
                    float textY = this.maxHeight_ > this.maxHeightForTextOnlyElements_
                            ? (float) (baseY + (this.maxHeight_ - this.maxHeightForTextOnlyElements_) / 2.0) : baseY;
                    if (MessageContainer.this.applyAlphaToText_apply_) {
                        savedColor = this.font_.getColor();
                        this.font_.setColor(0xffffff & savedColor | MessageContainer.this.applyAlphaToText_alpha_ << 24);
                    }
                    canvas.drawText(text, 0, text.length(), textX, textY, this.font_);
                    if (MessageContainer.this.applyAlphaToText_apply_) {
                        this.font_.setColor(savedColor);
                    }
                }
            }
        }

        @Override // com.belravo.trillian.android.BoxContainer.ContainerElement
        protected boolean IsFocusable() {
            return MessageContainer.this.isTextFocusable_;
        }
    }
}
