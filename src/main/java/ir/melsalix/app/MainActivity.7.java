package ir.melsalix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
LinearLayout body;
boolean en;
int ink;
boolean light;
int mint;
int muted;
Repository r;

void planner(){
heading(t("\u06cc\u06a9 \u0642\u062f\u0645 \u0646\u0632\u062f\u06cc\u06a9\u200c\u062a\u0631.","One step closer."),
t("\u06a9\u0627\u0631\u0647\u0627 \u0631\u0627 \u06a9\u0648\u0686\u06a9 \u06a9\u0646\u060c \u0632\u0645\u0627\u0646 \u0628\u062f\u0647\u060c \u0627\u0646\u062c\u0627\u0645 \u0628\u062f\u0647.","Break it down. Make time. Get it done."));
JSONArray tasks=r.tasks();int done=0,tests=0,points=0;
// Points are a flat 10 per finished task. Practice questions are summed over every task, finished
// or not.
for(int i=0;i<tasks.length();i++){JSONObject task=tasks.optJSONObject(i);if(task.optBoolean("done")){done++;points+=10;}tests+=task.optInt("tests");}
LinearLayout summary=box();
label(summary,n(done)+" / "+n(tasks.length())+t(" \u06a9\u0627\u0631 \u0627\u0646\u062c\u0627\u0645\u200c\u0634\u062f\u0647"," tasks completed"));
hint(summary,n(tests)+t(" \u062a\u0633\u062a \u062b\u0628\u062a\u200c\u0634\u062f\u0647 \u2022 "," practice questions \u2022 ")+n(points)+t(" \u0627\u0645\u062a\u06cc\u0627\u0632 \u062a\u0644\u0627\u0634"," effort points"));
primary(body,t("\uff0b \u0627\u0641\u0632\u0648\u062f\u0646 \u06a9\u0627\u0631 \u062c\u062f\u06cc\u062f","+ Add a task"),()->taskDialog(null));
// The add button above is always shown; this prompt card appears only when there are no tasks.
if(tasks.length()==0){LinearLayout empty=box();
label(empty,t("\u0627\u0648\u0644\u06cc\u0646 \u0642\u062f\u0645\u062a \u0686\u06cc\u0633\u062a\u061f","What's your first step?"));
hint(empty,t("\u0645\u062b\u0644\u0627\u064b \u0632\u06cc\u0633\u062a\u060c \u0641\u0635\u0644 \u0633\u0648\u0645\u061b \u0628\u0627 \u0632\u06cc\u0631\u06a9\u0627\u0631 \u00ab\u06f2\u06f0 \u062a\u0633\u062a \u0632\u0645\u0627\u0646\u200c\u062f\u0627\u0631\u00bb.","For example: Biology, chapter 3\u2014with a timed practice subtask."));}
for(int i=0;i<tasks.length();i++){JSONObject task=tasks.optJSONObject(i);String id=task.optString("id");
LinearLayout card=box();LinearLayout head=row();
CheckBox check=new CheckBox(this);check.setChecked(task.optBoolean("done"));check.setButtonTintList(ColorStateList.valueOf(mint));check.setContentDescription(t("\u062a\u06a9\u0645\u06cc\u0644 \u06a9\u0627\u0631","Complete task"));head.addView(check);
TextView title=text(task.optString("title"),19,ink,true);if(task.optBoolean("done"))title.setPaintFlags(title.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);
head.addView(title,new LinearLayout.LayoutParams(0,-2,1f));add(card,head,8);
// Reads the stored list again and matches by id, so it writes to the current data rather than the
// snapshot used for this render.
check.setOnCheckedChangeListener((btn,checked)->action(()->{JSONArray all=r.tasks();
// Every stored entry with this id is updated. A failed put is ignored, and the save still goes
// ahead.
for(int k=0;k<all.length();k++){JSONObject item=all.optJSONObject(k);if(item.optString("id").equals(id)){try{item.put("done",checked);}catch(Exception e){}}}
r.tasks(all);
// The toast fires only when a task is ticked, not when it is unticked.
if(checked)Toast.makeText(this,t("\u0622\u0641\u0631\u06cc\u0646! \u06cc\u06a9 \u0642\u062f\u0645 \u062c\u0644\u0648\u062a\u0631 +\u06f1\u06f0 \u0627\u0645\u062a\u06cc\u0627\u0632","Well done! One step closer +10 points"),Toast.LENGTH_SHORT).show();}));
// Tasks saved without these fields show 45 minutes and 08:00.
hint(card,n(task.optInt("minutes",45))+t(" \u062f\u0642\u06cc\u0642\u0647 \u2022 "," minutes \u2022 ")+n(task.optInt("tests"))+t(" \u062a\u0633\u062a \u2022 "," questions \u2022 ")+task.optString("time","08:00"));
JSONArray subtasks=task.optJSONArray("subtasks");
if(subtasks!=null){for(int j=0;j<subtasks.length();j++){JSONObject subtask=subtasks.optJSONObject(j);
CheckBox subCheck=new CheckBox(this);subCheck.setText(subtask.optString("title"));subCheck.setTextColor(muted);subCheck.setTextSize(15f);subCheck.setButtonTintList(ColorStateList.valueOf(mint));subCheck.setChecked(subtask.optBoolean("done"));card.addView(subCheck);
// The subtask is found by its position. That only holds while the stored subtask order matches
// what was rendered.
int index=j;
subCheck.setOnCheckedChangeListener((btn,checked)->{JSONArray all=r.tasks();
// A task with no subtasks array, or an index now out of range, throws here; the error is swallowed
// and the list is saved unchanged.
for(int k=0;k<all.length();k++){if(all.optJSONObject(k).optString("id").equals(id)){try{all.getJSONObject(k).getJSONArray("subtasks").getJSONObject(index).put("done",checked);}catch(Exception e){}}}
r.tasks(all);});}}
LinearLayout actions=row();
TextView edit=button(t("\u0648\u06cc\u0631\u0627\u06cc\u0634","Edit"),()->taskDialog(task),false);
TextView delete=button(t("\u062d\u0630\u0641","Delete"),()->confirm(t("\u062d\u0630\u0641 \u0627\u06cc\u0646 \u06a9\u0627\u0631\u061f","Delete this task?"),
t("\u0627\u06cc\u0646 \u06a9\u0627\u0631 \u0648 \u0632\u06cc\u0631\u06a9\u0627\u0631\u0647\u0627\u06cc \u0622\u0646 \u0627\u0632 \u067e\u0644\u0646\u0631 \u062d\u0630\u0641 \u0645\u06cc\u200c\u0634\u0648\u0646\u062f.","The task and its subtasks will be removed."),()->{
JSONArray all=r.tasks();JSONArray kept=new JSONArray();
// Removes every entry carrying this id. Removing the last task leaves an empty array, which brings
// back the empty-state prompt.
for(int k=0;k<all.length();k++){if(!all.optJSONObject(k).optString("id").equals(id))kept.put(all.optJSONObject(k));}
r.tasks(kept);}),false);
actions.addView(edit,new LinearLayout.LayoutParams(0,dp(48f),1f));actions.addView(delete,new LinearLayout.LayoutParams(0,dp(48f),1f));add(card,actions,8);
hint(card,t("\u067e\u0627\u062f\u0627\u0634: ","Reward: ")+task.optString("reward",t("\u0627\u0633\u062a\u0631\u0627\u062d\u062a \u062f\u0644\u062e\u0648\u0627\u0647","A relaxing break"))
+t(" \u2022 \u062c\u0628\u0631\u0627\u0646: "," \u2022 Make-up: ")+task.optString("makeup",t("\u0632\u0645\u0627\u0646\u200c\u0628\u0646\u062f\u06cc \u062f\u0648\u0628\u0627\u0631\u0647","Reschedule")));}
hint(body,t("\u0627\u0645\u062a\u06cc\u0627\u0632 \u0628\u0631\u0627\u06cc \u0627\u0646\u062c\u0627\u0645 \u06a9\u0627\u0631\u0647\u0627\u0633\u062a. \u062c\u0628\u0631\u0627\u0646\u0650 \u06a9\u0627\u0631 \u0646\u0627\u062a\u0645\u0627\u0645 \u0628\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u062e\u0648\u062f\u062a \u0627\u0646\u062c\u0627\u0645 \u0645\u06cc\u200c\u0634\u0648\u062f\u061b \u067e\u0648\u0644\u06cc \u062e\u0648\u062f\u06a9\u0627\u0631 \u06a9\u0645 \u0646\u0645\u06cc\u200c\u0634\u0648\u062f \u0648 \u062c\u0631\u06cc\u0645\u0647 \u0628\u0647 \u0633\u0627\u0639\u062a \u062a\u0645\u0631\u06a9\u0632 \u0627\u0636\u0627\u0641\u0647 \u0646\u0645\u06cc\u200c\u06a9\u0646\u062f.",
"Task points reward completion. You choose how to make up unfinished work; no money is deducted and points do not increase focus hours."));}

void taskDialog(JSONObject task){
LinearLayout form=col();form.setPadding(dp(18f),dp(16f),dp(18f),dp(16f));
String titleLabel=t("\u0639\u0646\u0648\u0627\u0646","Title");String subtaskText="";
EditText title=field(form,titleLabel,task==null?"":task.optString("title"),1);
EditText minutes=field(form,t("\u0632\u0645\u0627\u0646 \u0645\u0637\u0627\u0644\u0639\u0647 \u2022 \u062f\u0642\u06cc\u0642\u0647","Study duration \u2022 minutes"),task==null?"45":task.optString("minutes"),2);
EditText tests=field(form,t("\u062a\u0639\u062f\u0627\u062f \u062a\u0633\u062a","Practice questions"),task==null?"0":task.optString("tests"),2);
EditText time=field(form,t("\u0633\u0627\u0639\u062a \u0627\u0646\u062c\u0627\u0645 \u2022 HH:mm","Start time \u2022 HH:mm"),task==null?"08:00":task.optString("time"),1);
if(task!=null){JSONArray subtasks=task.optJSONArray("subtasks");
if(subtasks!=null){subtaskText="";for(int i=0;i<subtasks.length();i++){subtaskText=subtaskText+subtasks.optJSONObject(i).optString("title")+(i<subtasks.length()-1?"\n":"");}}}
EditText subtaskField=field(form,t("\u0632\u06cc\u0631\u06a9\u0627\u0631\u0647\u0627 \u2022 \u0647\u0631 \u0645\u0648\u0631\u062f \u062f\u0631 \u06cc\u06a9 \u062e\u0637","Subtasks \u2022 one per line"),subtaskText,131073);
subtaskField.setSingleLine(false);subtaskField.setMinLines(2);
EditText reward=field(form,t("\u067e\u0627\u062f\u0627\u0634 \u062f\u0644\u062e\u0648\u0627\u0647","Your reward"),task==null?t("\u06f1\u06f0 \u062f\u0642\u06cc\u0642\u0647 \u062a\u0641\u0631\u06cc\u062d","10 minutes of fun"):task.optString("reward"),1);
EditText makeup=field(form,t("\u062c\u0628\u0631\u0627\u0646 \u062f\u0631 \u0635\u0648\u0631\u062a \u0627\u0646\u062c\u0627\u0645\u200c\u0646\u0634\u062f\u0646","If unfinished"),
task==null?t("\u0641\u0631\u062f\u0627 \u0627\u0648\u0644\u0648\u06cc\u062a \u0627\u0648\u0644 \u0628\u0627\u0634\u062f","Make it tomorrow's first priority"):task.optString("makeup"),1);
ScrollView scroll=new ScrollView(this);scroll.addView(form);
AlertDialog dialog=new AlertDialog.Builder(this,light?android.R.style.Theme_Material_Light_Dialog_Alert:android.R.style.Theme_Material_Dialog_Alert)
.setTitle(t("\u0628\u0631\u0646\u0627\u0645\u0647 \u0645\u0637\u0627\u0644\u0639\u0647","Study plan")).setView(scroll)
.setPositiveButton(t("\u0630\u062e\u06cc\u0631\u0647","Save"),null).setNegativeButton(t("\u0628\u0627\u0632\u06af\u0634\u062a","Back"),null).create();
// The save button validates itself so the dialog stays open on bad input
dialog.setOnShowListener(di->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{
String name=title.getText().toString().trim();
// Non-numeric input makes parseInt throw. The catch below keeps the dialog open and marks the
// title field.
int mins=Integer.parseInt(normalize(minutes.getText().toString()));
int count=Integer.parseInt(normalize(tests.getText().toString()));
// Parsed only to check the format. "H:mm" accepts "8:05" and "08:05" but rejects "8:5", and the
// text is stored as typed.
LocalTime.parse(normalize(time.getText().toString()),DateTimeFormatter.ofPattern("H:mm"));
// Accepts 1 to 720 minutes and 0 to 10000 questions. A blank or whitespace-only title is rejected.
if(name.isEmpty()||mins<1||mins>720||count<0||count>10000)throw new Exception();
// Edits start from a copy, so fields this form does not touch survive. The passed task is never
// changed if validation fails.
JSONObject saved=task==null?new JSONObject():new JSONObject(task.toString());
// Editing keeps the old id so the loop below replaces the entry instead of adding a second one.
saved.put("id",task==null?UUID.randomUUID().toString():task.optString("id"));
saved.put("title",name).put("minutes",mins).put("tests",count).put("time",normalize(time.getText().toString())).put("reward",reward.getText().toString()).put("makeup",makeup.getText().toString());
JSONArray subtasks=new JSONArray();
// One subtask per line. Lines are trimmed, and blank lines are dropped.
for(String line:subtaskField.getText().toString().split("\n")){if(!line.trim().isEmpty()){
// Keep the done state of subtasks whose title did not change
boolean doneBefore=false;
// If several old subtasks share this title, the last one decides. A new or renamed title starts
// not done.
if(task!=null&&task.optJSONArray("subtasks")!=null){for(int k=0;k<task.optJSONArray("subtasks").length();k++){JSONObject old=task.optJSONArray("subtasks").optJSONObject(k);if(old.optString("title").equals(line.trim()))doneBefore=old.optBoolean("done");}}
subtasks.put(new JSONObject().put("title",line.trim()).put("done",doneBefore));}}
saved.put("subtasks",subtasks);
JSONArray all=r.tasks();JSONArray result=new JSONArray();boolean replaced=false;
// An edited task keeps its place in the list, while a new one is added at the end.
for(int k=0;k<all.length();k++){JSONObject item=all.optJSONObject(k);if(item.optString("id").equals(saved.optString("id"))){result.put(saved);replaced=true;}else result.put(item);}
if(!replaced)result.put(saved);
r.tasks(result);dialog.dismiss();render(false);
}catch(Exception e){title.setError(t("\u0639\u0646\u0648\u0627\u0646\u060c \u0632\u0645\u0627\u0646 \u0648 \u062a\u0639\u062f\u0627\u062f \u062a\u0633\u062a \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646.","Check title, time and question count."));}}));
dialog.show();}

/**
 * Splits minutes into hours and minutes. For example, 545 gives "09:05" and 1500 gives "25:00".
 * Locale.US keeps the digits ASCII before n() runs.
 */
String clockLabel(int minutes){return n(String.format(Locale.US,"%02d:%02d",minutes/60,minutes%60));}

/**
 * Labels follow the collection's iteration order; an empty collection yields "".
 */
String slotLabel(Collection<Integer> slots){List<String> labels=new ArrayList<>();for(Integer slot:slots)labels.add(clockLabel(slot));return String.join("  \u00b7  ",labels);}

/**
 * Any mode other than "once" or "weekly" is labelled as a date range. A null mode throws.
 */
String modeLabel(String mode){String fa;String english;
if(mode.equals("once")){fa="\u06cc\u06a9 \u0631\u0648\u0632";english="One day";}
else if(mode.equals("weekly")){fa="\u0647\u0641\u062a\u06af\u06cc";english="Weekly";}
else{fa="\u0628\u0627\u0632\u0647 \u0632\u0645\u0627\u0646\u06cc";english="Date range";}
return t(fa,english);}

String weekdayLabel(Collection<Integer> days){
String[] faNames={"\u062f\u0648\u0634\u0646\u0628\u0647","\u0633\u0647\u200c\u0634\u0646\u0628\u0647","\u0686\u0647\u0627\u0631\u0634\u0646\u0628\u0647","\u067e\u0646\u062c\u0634\u0646\u0628\u0647","\u062c\u0645\u0639\u0647","\u0634\u0646\u0628\u0647","\u06cc\u06a9\u0634\u0646\u0628\u0647"};
String[] enNames={"Mon","Tue","Wed","Thu","Fri","Sat","Sun"};
List<String> labels=new ArrayList<>();
// Day numbers run Monday=1 to Sunday=7; the list starts the week on Saturday
int[] order={6,7,1,2,3,4,5};
// Day numbers outside 1 to 7 are skipped. For example, {1, 6} gives "Sat, Mon" in English.
for(int i=0;i<7;i++){int day=order[i];if(days.contains(day)){labels.add(en?enNames[day-1]:faNames[day-1]);}}
return String.join(t("\u060c ",", "),labels);}
}
