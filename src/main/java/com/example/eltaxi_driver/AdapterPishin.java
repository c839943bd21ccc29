package com.example.eltaxi_driver;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lists Modelpishin trips. Each row's button writes a one-page PDF invoice for that row to
 * external storage.
 */
public class AdapterPishin extends RecyclerView.Adapter<AdapterPishin.Viewholder>{
    List<Modelpishin> items;
    Context context;
    Modelpishin modelItems;
    private ArrayList<Modelpishin> dataSet;
    private ArrayList<Modelpishin> FullList;

    /**
     * items and dataSet are the same list object, so changes to it show in getItemCount. FullList
     * is a copy taken here and does not follow later changes.
     */
    public AdapterPishin(ArrayList<Modelpishin> items, Context context) {
        this.items = items;
        this.dataSet = items;
        this.FullList = new ArrayList<>(items);
        this.context = context;
    }

    @NonNull
    @Override
    public Viewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view1 = inflater.inflate(R.layout.modelpishin,parent,false);
        return new Viewholder(view1);
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onBindViewHolder(@NonNull Viewholder holder, int position) {

        // modelItems is one shared field that every bind overwrites. savePdf reads it, so the
        // click handler below points it at the clicked row first.
        modelItems =items.get(position);
        holder.mabda.setText(modelItems.getStartadres());
        holder.maghsad.setText(modelItems.getEndadress());

        holder.drivername.setText(modelItems.getDrivername());

        holder.drivercar.setText(modelItems.getDrivercar());





        DecimalFormat formatter = new DecimalFormat("#,###");
        String formattedPrice = null;

        // Commas and dots are stripped before parsing, so "1,250,000" and "1250000" both end up as
        // "1,250,000". An empty or non-numeric price throws ParseException and is shown as it came.
        String money = modelItems.getPricesafar();
        money = money.replaceAll("[,.]", "");
        Number number = null;
        try {
            number = formatter.parse(money);
            formattedPrice = formatter.format(number.doubleValue());
        } catch (ParseException e) {
            formattedPrice = modelItems.getPricesafar();
        }


        holder.price.setText(formattedPrice+" ریال ");

        holder.date.setText(modelItems.getDatesafar());

        Picasso.get()
                .load(modelItems.getDriverpicurl())
                .placeholder(R.drawable.prof_icon)
                .into(holder.pic);

        holder.setfactor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Use the item of the clicked row, not the last bound one
                int clickedPosition = holder.getAdapterPosition();
                // NO_POSITION occurs while the row is being removed or laid out again. In that
                // case modelItems keeps whatever row was bound last.
                if (clickedPosition != RecyclerView.NO_POSITION) {
                    modelItems = items.get(clickedPosition);
                }

                // Check and request permission for saving PDFs
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On Android 11+, check and request special permission
                    if (!Environment.isExternalStorageManager()) {
                        // The settings screen opens and the click ends here. After access is
                        // granted, the user has to tap again to get the PDF.
                        Toast.makeText(context, "نیاز به مجوز مدیریت فایل\u200cها", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                        // The cast requires the adapter to be built with an Activity context. Any
                        // other context throws ClassCastException.
                        Activity activity = (Activity) context;
                        activity.startActivityForResult(intent, 1000);
                        return;
                    }
                    
                    // Proceed with saving PDF
                    savePdf();
                } else {
                    // For Android 10 and below
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                            == PackageManager.PERMISSION_DENIED) {
                        
                        // The permission result goes to the Activity. This adapter's
                        // onRequestPermissionsResult runs only if the Activity passes it on.
                        Activity activity = (Activity) context;
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1000);
                        return;
                    }
                    
                    // Proceed with saving PDF
                    savePdf();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class Viewholder extends RecyclerView.ViewHolder{
        TextView mabda,maghsad,drivername,drivercar,date,price;
        CircleImageView pic;
        Button setfactor;

        public Viewholder(@NonNull View itemView) {
            super(itemView);
            mabda = itemView.findViewById(R.id.textmabda);
            maghsad=itemView.findViewById(R.id.textmaghsad);
            drivername = itemView.findViewById(R.id.textdriver);
            drivercar = itemView.findViewById(R.id.textcar);
            price = itemView.findViewById(R.id.texprice);
            date = itemView.findViewById(R.id.texttarikh);
            pic = itemView.findViewById(R.id.picdriver);
            setfactor = itemView.findViewById(R.id.setfactor);
        }
    }

    /**
     * Draws a 300x800 page: a title, then a two-column table with values on the left and labels on
     * the right. Source and destination rows grow with wrapped lines. Always uses modelItems.
     */
    public void savePdf() {
        PdfDocument document = new PdfDocument();

        // Create a new page
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(300, 800, 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);

        // Draw content on page
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(12);

        Paint titlePaint = new Paint();
        titlePaint.setColor(Color.BLACK);
        titlePaint.setTextSize(18);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("فاکتور سفر", 150, 50, titlePaint);

        // Define a small size for the table cells
        int padding = 20;
        int startX = padding;
        int endX = 300 - padding;
        int topY = 80;

        // Define row height and column width
        int rowHeight = 40;
        // (280 - 20) / 2 = 130 per column. Text wraps at 120, leaving a 10-point inset.
        int columnWidth = (endX - startX) / 2;

        // Draw the table borders
        Paint linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(2);
        
        // Get the text for Source and Destination
        String mabdaText = modelItems.getStartadres();
        String maghsadText = modelItems.getEndadress();

        // Calculate the dynamic heights for the Source and Destination rows
        List<String> linesMabda = splitTextToLines(mabdaText, paint, columnWidth - 10);
        List<String> linesMaghsad = splitTextToLines(maghsadText, paint, columnWidth - 10);

        // Get the number of lines for Source and Destination
        int mabdaLineCount = linesMabda.size();
        int maghsadLineCount = linesMaghsad.size();

        // Calculate row heights based on the number of lines (15px per extra line)
        int mabdaRowHeight = rowHeight + (mabdaLineCount - 1) * 15;  // Adjust row height
        int maghsadRowHeight = rowHeight + (maghsadLineCount - 1) * 15;  // Adjust row height

        // Draw the Driver nameText row
        drawRow(canvas, linePaint, startX, topY, endX, topY + rowHeight);
        topY += rowHeight;  // Update topY after the first row

        // Draw the Car nametext row
        drawRow(canvas, linePaint, startX, topY, endX, topY + rowHeight);
        topY += rowHeight;  // Update topY after the second row

        // Draw the Source row
        drawRow(canvas, linePaint, startX, topY, endX, topY + mabdaRowHeight);
        topY += mabdaRowHeight;  // Update topY after the Source row

        // Draw the Destination row
        drawRow(canvas, linePaint, startX, topY, endX, topY + maghsadRowHeight);
        topY += maghsadRowHeight;  // Update topY after the Destination row

        // Draw the Price row
        drawRow(canvas, linePaint, startX, topY, endX, topY + rowHeight);

        // Draw the column separator
        canvas.drawLine(startX, topY - 2 * rowHeight - mabdaRowHeight - maghsadRowHeight, startX, topY + rowHeight, linePaint);  // Left border
        canvas.drawLine(endX, topY - 2 * rowHeight - mabdaRowHeight - maghsadRowHeight, endX, topY + rowHeight, linePaint);  // Right border
        canvas.drawLine(startX + columnWidth, topY - 2 * rowHeight - mabdaRowHeight - maghsadRowHeight, startX + columnWidth, topY + rowHeight, linePaint);  // Middle separator

        // Set up the text for the table rows
        Paint rowTextPaint = new Paint();
        rowTextPaint.setColor(Color.BLACK);
        rowTextPaint.setTextSize(12);
        rowTextPaint.setTextAlign(Paint.Align.LEFT);

        // Draw row labels and values
        canvas.drawText(modelItems.getDrivername(), startX + 10, 80 + 30, rowTextPaint);
        canvas.drawText("نام راننده:", startX + columnWidth + 10, 80 + 30, rowTextPaint);

        canvas.drawText(modelItems.getDrivercar(), startX + 10, 80 + 70, rowTextPaint);
        canvas.drawText("نام ماشین:", startX + columnWidth + 10, 80 + 70, rowTextPaint);

        // Draw Source (Mabda) text dynamically with line breaks
        for (int i = 0; i < linesMabda.size(); i++) {
            canvas.drawText(linesMabda.get(i), startX + 10, 80 + 110 + i * 15, rowTextPaint); // Adjust text Y position for each line
        }
        canvas.drawText("مبدا:", startX + columnWidth + 10, 80 + 110, rowTextPaint);// Place "مبدا:" label next to the first line
        // Draw Destination (Maghsad) text dynamically with line breaks
        for (int i = 0; i < linesMaghsad.size(); i++) {
            canvas.drawText(linesMaghsad.get(i), startX + 10, 80 + 110 + mabdaRowHeight + i * 15, rowTextPaint); // Adjust text Y position for each line
        }
        canvas.drawText("مقصد:", startX + columnWidth + 10, 80 + 110 + mabdaRowHeight, rowTextPaint); // Place "مقصد:" label next to the first line

        // The price is drawn raw here, without the grouping used in the list row.
        canvas.drawText(modelItems.getPricesafar() + " ریال", startX + 10, 80 + 110 + mabdaRowHeight + maghsadRowHeight, rowTextPaint);
        canvas.drawText("قیمت:", startX + columnWidth + 10, 80 + 110 + mabdaRowHeight + maghsadRowHeight, rowTextPaint);

        // Finish the page
        document.finishPage(page);

        // Create directory in external storage
        File directory = new File(Environment.getExternalStorageDirectory(), "eltaxi");
        // If mkdirs fails, the document is closed before returning so the PdfDocument is released.
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                Toast.makeText(context, "خطا در ایجاد پوشه eltaxi", Toast.LENGTH_SHORT).show();
                document.close();
                return;
            }
        }

        // Create unique filename with timestamp
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String filename = "factor_" + timeStamp + ".pdf";
        File file = new File(directory, filename);
        
        try (FileOutputStream out = new FileOutputStream(file)) {
            document.writeTo(out);
            Toast.makeText(context, "PDF ذخیره شد در: " + file.getPath(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "خطا در ذخیره فایل PDF", Toast.LENGTH_SHORT).show();
        } finally {
            // Runs on both the success and failure paths.
            document.close();
        }
    }

    /**
     * Greedy word wrap on single spaces. A word wider than maxWidth is kept whole on its own line.
     * If the first word is too wide, an empty line is added before it. Null text throws
     * NullPointerException.
     */
    private List<String> splitTextToLines(String text, Paint paint, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();

        for (String word : words) {
            // Measure the current line width
            float currentLineWidth = paint.measureText(currentLine + " " + word);

            // If adding the next word exceeds the maxWidth, add the current line to the list and start a new line
            if (currentLineWidth > maxWidth) {
                lines.add(currentLine.toString());
                currentLine = new StringBuilder(word);
            } else {
                if (currentLine.length() > 0) {
                    currentLine.append(" ");
                }
                currentLine.append(word);
            }
        }

        // Add the final line
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }

        return lines;
    }


    /**
     * Draws only the top and bottom edges. The verticals are drawn once for the whole table.
     */
    private void drawRow(Canvas canvas, Paint linePaint, int startX, int topY, int endX, int bottomY) {
        canvas.drawLine(startX, topY, endX, topY, linePaint);
        canvas.drawLine(startX, bottomY, endX, bottomY, linePaint);
    }

    /**
     * Returns false right after asking, because the grant arrives later through a callback.
     */
    private boolean checkPermissions() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            
            Activity activity = (Activity) context;
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1000);
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Handles only request 1000 and reads only the first result. A grant does not start savePdf.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                Toast.makeText(context, "start...", Toast.LENGTH_SHORT).show();
            } else {
                // Permission denied
                Toast.makeText(context, "مجوز دسترسی به حافظه خارجی داده نشده است.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
