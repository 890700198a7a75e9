/*
 * Builds a date picker dialog from a JSON spec and, when the user confirms a date, reports it back
 * to the web page as JavaScript. The constructor reads the initial date and title from the spec
 * and builds the dialog at once. onDateSet then reads the same spec again for the names of a
 * callback function and of page variables to assign.
 */
package com.jalvedex.sdk;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

final public class DatePickerHandler implements DatePickerDialog.OnDateSetListener {
  
  private PapayaWebView webView;
  private JsonObject spec;
  private DatePickerDialog dialog;
  /**
   * Produces the text written to the spec's "datetext" variable, such as a short month name, the
   * day, a comma and the four-digit year.
   */
  private DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");
  
  public DatePickerHandler(PapayaWebView webView, JsonObject spec) {
    this.webView = webView;
    this.spec = spec;
    setupViews();
  }
  
  private void setupViews() {
    Calendar c = Calendar.getInstance();
    // Today's field is passed to StringUtils.intValue as the alternative value for a missing spec
    // entry. initMonth goes straight to the dialog, so it is 0-based, unlike the month sent back
    // in onDateSet.
    int year = StringUtils.intValue(HttpJsonUtils.getJsonString(spec, "initYear"), c.get(Calendar.YEAR));
    int month = StringUtils.intValue(HttpJsonUtils.getJsonString(spec, "initMonth"), c.get(Calendar.MONTH));
    int day = StringUtils.intValue(HttpJsonUtils.getJsonString(spec, "initDay"), c.get(Calendar.DAY_OF_MONTH));
    String title = HttpJsonUtils.getJsonString(spec, "title");
    dialog = new DatePickerDialog(webView.getActivity(), this, year, month, day);
    dialog.setTitle(title);
  }
  
  public DatePickerDialog getDialog() {
    return dialog;
  }
  
  @SuppressWarnings("deprecation")
  public void onDateSet(DatePicker view, int year, int month, int day) {
    // DatePicker months are 0-based; from here on the month is 1-based. Picking the first month
    // gives 0, which the page receives as 1.
    month ++;
    String action = HttpJsonUtils.getJsonString(spec, "action");
    if (action != null) {
      // With an action named "f", the page runs f(year, month, day) using the 1-based month.
      webView.callJS(StringUtils.format("%s(%d, %d, %d)", action, year, month, day));
    }
    String varName = HttpJsonUtils.getJsonString(spec, "year");
    if (varName != null) {
      webView.callJS(varName + "=" + year);
    }
    varName = HttpJsonUtils.getJsonString(spec, "month");
    if (varName != null) {
      webView.callJS(varName + "=" + month);
    }
    varName = HttpJsonUtils.getJsonString(spec, "day");
    if (varName != null) {
      webView.callJS(varName + "=" + day);
    }
    varName = HttpJsonUtils.getJsonString(spec, "datetext");
    if (varName != null) {
      // The deprecated Date constructor takes the year minus 1900 and a 0-based month, so the
      // month is shifted back down here.
      webView.callJS(StringUtils.format("%s='%s'", varName, dateFormat.format(new Date(year - 1900, month - 1, day))));
    }
  }

}
