package com.lanvilio.bravlib.scale.algorithm;

/**
 * 算法计算出来的体脂仪的结果
 */
public class ScaleMeasurement {
    //体重
    public double weight = 0;
    //BMI
    public double bmi = 0;
    //体脂率
    public double bodyfatRate = 0;
    //脂肪量、体脂量
    public double bodyfatMass = 0;
    //皮下脂肪率
    public double subfatRate = 0;
    //内脏脂肪等级
    public double visfat = 0;
    //水分率
    public double waterRate = 0;
    //水分量
    public double waterMass = 0;
    //基础代谢
    public int bmr = 0;
    //骨骼肌率
    public double skeletalMuscleRate = 0;
    //骨骼肌量
    public double skeletalMuscleMass = 0;
    //肌肉量
    public double muscleMass = 0;
    //肌肉率
    public double muscleRate = 0;
    //去脂体重
    public double lbm = 0;
    //骨量
    public double bone = 0;
    //蛋白质率
    public double proteinRate = 0;
    //蛋白质量
    public double proteinMass = 0;
    //健康得分
    public double score = 0;
    //体年龄
    public int bodyAge = 0;
    //身体评估
    public int bodyShape = 0;
}
