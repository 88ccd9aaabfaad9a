/*
 * Backs a ListView of payment records, inflating pay_list_item rows that show paid or unpaid
 * state, the matching timestamp and the amount. addItem swaps in a whole new list and refreshes
 * the view; deleteitem removes given records.
 */
package net.velrinix.scenemap.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.velrinix.scenemap.R;
import net.velrinix.scenemap.bean.PayListBean;

public class PayListAdapter extends BaseAdapter {

    /**
     * The reference never changes; contents are swapped wholesale by addItem.
     */
    private final List<PayListBean> mList = new ArrayList<>();
    Context mContext;

    public PayListAdapter(Context context) {
        this.mContext = context;
    }


    /**
     * Replaces, rather than appends to, the current rows before notifying the view.
     */
    public void addItem(List<PayListBean> childList) {
        mList.clear();
        mList.addAll(childList);
        notifyDataSetChanged();
    }

    /**
     * Removes by equals(); records not present are ignored, and duplicates lose only one copy per
     * occurrence in old.
     */
    void deleteitem(List<PayListBean> old) {
        for (PayListBean item : old) {
            mList.remove(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift whenever rows are removed.
        return position;
    }

    /**
     * 提供精确的除法运算
     *
     * @param value1 被除数
     * @param value2 除数
     * @param scale  精确到小数点以后几位
     * @return 两个参数的商
     */
    public static double div(double value1, double value2, int scale) {
        //如果精确范围小于0，抛出异常信息
        if (scale < 0) {
            throw new IllegalArgumentException("The scale must be a positive integer or zero");
        }
        // Going through Double.toString keeps the decimal shown by the double (0.1 stays 0.1)
        // rather than its exact binary expansion. A zero divisor makes divide throw
        // ArithmeticException.
        BigDecimal b1 = new BigDecimal(Double.toString(value1));
        BigDecimal b2 = new BigDecimal(Double.toString(value2));
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PayListBean item = (PayListBean) getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.pay_list_item, parent, false);
        }
        ImageView iconImageView = convertView.findViewById(R.id.icon);
        TextView titleTextView = convertView.findViewById(R.id.title);
        TextView subtitleTextView = convertView.findViewById(R.id.subtitle);
        TextView totalTextView = convertView.findViewById(R.id.total);
        // paytotal is treated as hundredths: 1990 becomes 19.90, shown below as ¥19.90; 1 becomes
        // 0.01.
        double div = div(item.paytotal, 100, 2);
        float total = (float) div;
        // Only status 1 counts as paid; any other value shows as unpaid with the order creation
        // time.
        if (item.status == 1) {
            iconImageView.setImageResource(R.drawable.pay_payed);
            titleTextView.setText("支付成功");
            titleTextView.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
            subtitleTextView.setText("支付时间 " + item.pay_time);
        } else {
            iconImageView.setImageResource(R.drawable.pay_unpay);
            titleTextView.setText("未支付");
            titleTextView.setTextColor(0xff8a8a8a);
            subtitleTextView.setText("下单时间 " + item.create_time);
        }
        if (item.paytotal > 0) {
            totalTextView.setText(String.format(Locale.CHINA, "¥%.2f", total));
        } else {
            // Zero or negative totals blank the amount, which also clears text left over in a
            // recycled row.
            totalTextView.setText("");
        }
        return convertView;
    }
}
