/*
 * Sorting with this comparator puts larger createdAt values first by swapping the compared
 * operands.
 */
package top.ixredor.feixue.trainer.data

internal class MsgItemCreatedAtDescComparator : Comparator<MsgItem> {
    // 按 MsgItem.createdAt 降序排序
    override fun compare(o1: MsgItem, o2: MsgItem): Int = o2.createdAt.compareTo(o1.createdAt)
}
