/*
 * Draws bounded random ints from one shared Random, both to pick pooled generator slots and to
 * build random id fragments.
 */
package com.calvatro.architecture.trace.utils;

import java.util.Random;

public class RandomUtil {


    // 保证线程安全
    static final Random r = new Random();

    public static int getRandomNode(Integer randomFactor, Integer modFactor) {
        // Scales a [0,1) double by randomFactor, floors it, then reduces it mod modFactor; e.g.
        // 0.5 * 10000 = 5000, and 5000 % 1024 = 904.
        return (int) Math.floor(r.nextDouble() * randomFactor) % modFactor;
    }

    /**
     * 计算出随机片段
     * @param randomFactor 随机因子
     * @param modFactor 模数，sequence是12位，就用4096去模
     */
    public static int getRandomSequence(int node, Integer randomFactor, Integer modFactor) {
        // The node argument plays no part in the result.
        return (int) Math.floor(r.nextDouble() * randomFactor) % modFactor;
    }



}
