/*
 * Plain mutable pair of a text label and an integer index, both set by the constructor.
 */
package kr.co.velvelor.additional.photo;

public class LabeledIndex
{
    public String label;
    public int index;

    public LabeledIndex( String label, int index)
    {
        this.label = label;
        this.index = index;
    }
}
