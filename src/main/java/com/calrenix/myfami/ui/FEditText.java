/*
 * An EditText with validation and display masking set up from XML. inputCheck enforces
 * required-field and minimum-length rules; on failure it focuses the field and throws
 * InputCheckException with the field's alert name. When markStart is positive, losing focus stores
 * the real text in textValue and shows it with the characters from markStart up to markEnd
 * replaced by asterisks. Gaining focus puts the real text back. getText returns textValue while
 * that holds text, so callers read the real input even while the mask is shown.
 */
package com.calrenix.myfami.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.calrenix.myfami.R;
import com.calrenix.myfami.exception.InputCheckException;

import tw.com.belnonex.InitApplication;
import tw.com.belnonex.util.Util;

public class FEditText extends EditText {

  // 必輸入欄位
  boolean mustInput = false;

  /**
   * The uppercased text reaches the display and getText only when masking is on, because only then
   * is textValue shown or returned.
   */
  boolean upperCase = false;
  // 欄位名稱
  String alertName = "";
  /**
   * Minimum length checked by inputCheck; 0 means no minimum.
   */
  int minLength = 0;
  /**
   * markStart is the number of leading characters left visible, and a value of 0 or less turns
   * masking off; markEnd is the index where masking stops, or -1 to mask to the end.
   */
  int markStart = -1;
  int markEnd = -1;

  String textValue = "";

  public FEditText(Context context) {
    super(context);
  }

  public FEditText(Context inContext, AttributeSet attribs) {
    super(inContext, attribs);

    TypedArray a = inContext.obtainStyledAttributes(attribs, R.styleable.FEditText);
    mustInput = a.getBoolean(R.styleable.FEditText_mustInput, false);
    upperCase = a.getBoolean(R.styleable.FEditText_upperCase, false);
    alertName = a.getString(R.styleable.FEditText_alertName);
    markStart = a.getInt(R.styleable.FEditText_markStart, -1);
    markEnd = a.getInt(R.styleable.FEditText_markEnd, -1);
    // An end before the start turns masking off by resetting markStart.
    if (markEnd != -1 && markEnd < markStart) {
      markStart = -1;
    }
    // Without an alertName attribute, the hint text names the field in error messages.
    if (alertName == null && getHint() != null) {
      alertName = getHint().toString();
    }
    minLength = a.getInt(R.styleable.FEditText_minLength, 0);
    a.recycle();

    setOnFocusChangeListener(new OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        // 失去焦點處理
        if (!hasFocus) {
          hideKeybord(v);
          // The real text is saved before masking so that refocusing and getText can restore it.
          textValue = getText().toString();
          if (upperCase) {
            textValue = textValue.toUpperCase();
          }
          if (markStart > 0) {
            // Text no longer than markStart has nothing to hide, so it is stored but left as
            // shown.
            if (textValue.length() <= markStart) {
              return;
            }
            String marked = textValue.substring(0, markStart);
            // Keeps the first markStart characters, adds '*' up to markEnd, then appends the rest;
            // for example, "A123456789" with markStart 3 and markEnd 6 becomes "A12***6789".
            while (marked.length() < textValue.length()) {
              if (markEnd != -1 && marked.length() >= markEnd) {
                marked += textValue.substring(marked.length());
                break;
              }
              marked = marked + "*";
            }
            setText("");
            append(marked);
          }
        } else {
          // Showing the real text and clearing textValue makes getText fall back to the editor's
          // own content while the user types.
          if (markStart > 0) {
            setText("");
            append(textValue);
            textValue = "";
          }
        }
      }

      public void hideKeybord(View view) {
        InputMethodManager im = (InputMethodManager) InitApplication.getInstance().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    });

    // Set Hint font size.
    CharSequence hint = getHint();
    if (hint != null) {
      SpannableString _hint = new SpannableString(hint);
      // Shrinks the whole hint to 65% of the text size.
      _hint.setSpan(new RelativeSizeSpan(0.65f), 0, hint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      setHint(_hint);
    }
  }

  public boolean isBlank() {
    // Only zero length counts as blank, so whitespace is treated as input; the length comes from
    // the overridden getText.
    return getText().length() > 0 ? false : true;
  }

  public void inputCheck() throws InputCheckException {
    // 檢查是否有必輸入的欄位
    if (mustInput) {
      if (isBlank()) {
        this.requestFocus();
        throw new InputCheckException(alertName, " 尚未填寫!!");
      }
    }
    int inputLength = getText().toString().length();
    // Required fields must reach minLength; optional fields are checked only when they are not
    // empty, so an empty optional field passes.
    if (mustInput && inputLength < minLength) {
      this.requestFocus();
      throw new InputCheckException(alertName, " 長度不足 " + minLength
          + "碼!!");
    }
    if (!mustInput && inputLength > 0 && inputLength < minLength) {
      this.requestFocus();
      throw new InputCheckException(alertName, " 長度不足 " + minLength
          + "碼!!");
    }
  }

  public String getAlertName() {
    return alertName;
  }

  public void setAlertName(String alertName) {
    this.alertName = alertName;
  }

  @Override
  public Editable getText() {
    // While masked, returns the stored real text instead of the asterisks on screen.
    if (markStart > 0 && !Util.isBlank(textValue)) {
      return new SpannableStringBuilder(textValue);
    }
    return super.getText();
  }

}
