/*
 * Sorting with this comparator puts larger ids first by comparing o2 against o1.
 */
package top.ixredor.feixue.trainer.data

/** 按 TrainRecord.id 降序排序。 */
internal class TrainRecordIdDescComparator : Comparator<TrainRecord> {
    override fun compare(o1: TrainRecord, o2: TrainRecord): Int =
        o2.id.compareTo(o1.id)
}
