/*
 * Builds string ids from the current millisecond, a per-instance node number and two random
 * fragments. next shifts the time left by NODE_SHIFT and ORs in the node, then shifts by SEQ_SHIFT
 * and ORs in a random value below 1024. It then appends a second random value below 4096, passed
 * through lPadToFixedLength with length 4. Instances come from SnowFlakePool, and main counts how
 * many distinct ids ten million pooled calls yield.
 */
package com.calvatro.architecture.trace.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * Desc: 雪花算法，制造每台机器不同的唯一id
 */
public class SnowFlake {

    public final static int RANDOM_SHIFT = 10;
    public final static int NODE_SHIFT = 10; // 10位主机编号，最多可以有1024台主机各自产生各自的id，一台一个运行期不变的编号
    public final static int SEQ_SHIFT = 12; // 12位序列号，最多4096个
    public final static short MAX_NODE = 1024; // 机器最多1024台
    public final static short MAX_SEQUENCE = 4096; // 最大毫秒内构建的id数量
    public final static int RANDOM_FACTOR = 10000; // 随机因子


    private short sequence = 0; // 自增序列
    private long referenceTime; // 上次计算时间戳
    private int node;

    // 保存当前主机的编号
    public SnowFlake(int node) {
        // Rejects negative nodes and nodes above MAX_NODE.
        if (node < 0 || node > MAX_NODE) {
            throw new IllegalArgumentException(
                    String.format("node must be between %s and %s", 0, MAX_NODE));
        }
        this.node = node;
    }

    /**
     * 生成id：时间戳、节点和随机片段组成的数字串
     */
    public String next(){
        long currentTime = System.currentTimeMillis();

        // With node 5, (t << 10) | 5 puts the node in the low 10 bits; the next shift leaves 12
        // bits for the random part. The time therefore moves up 22 bits in total, and the long
        // stays positive while currentTimeMillis is below 2^41.
        long snowFlakeTimeId =(currentTime << NODE_SHIFT) | node;
        snowFlakeTimeId = (snowFlakeTimeId << SEQ_SHIFT) |
                RandomUtil.getRandomSequence(node, RANDOM_FACTOR, (int) MAX_NODE);

        // This fragment is below 4096, so it has at most four digits before padding.
        String randomString = String.valueOf(RandomUtil.getRandomSequence(node, RANDOM_FACTOR, (int) MAX_SEQUENCE));
        return String.valueOf(snowFlakeTimeId) + TicketStringUtil.lPadToFixedLength(randomString,4,"0");
    }

    /**
     * Ten rounds, each timing ten million pooled ids and printing how many distinct values the set
     * kept.
     */
    public static void main(String[] args) {
        for(int j = 0 ; j <= 9 ; j++) {
            System.out.println("*********************************************");
            long t1 = System.currentTimeMillis();
            Set<String> ns = new HashSet<String>();
            for (int i = 0; i < 10000000; i++) {
                String uid = SnowFlakePool.getInstanceFromPool().next();
                ns.add(uid);
            }
            System.out.println((System.currentTimeMillis() - t1) +" ms");
            System.out.println("Size :"+ns.size());
        }
    }

}
