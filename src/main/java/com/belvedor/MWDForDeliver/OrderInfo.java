package com.belvedor.MWDForDeliver;

//订单实体类
public class OrderInfo {
}
