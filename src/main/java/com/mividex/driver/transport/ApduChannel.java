/*
 * Carries APDUs to a device over a byte stream using framed, CRC-checked packets, and waits for
 * the device's events in reply. sendApdu widens the APDU and hands it to exchange, which runs a
 * polling state machine that sends status requests, the command frame and chunk requests through
 * the installed FrameWriter. The receive path feeds onBytesReceived, which reassembles frames and
 * pushes them into a 16-slot ring. exchange drains that ring, and a semaphore signals each new
 * frame. All state is static and shared, so there is one channel per process, and sendApdu is
 * synchronized so that only one exchange runs at a time.
 */
package com.mividex.driver.transport;

import android.os.SystemClock;

import com.mividex.driver.util.BytesUtil;
import com.mividex.driver.util.LogUtil;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class ApduChannel {
   private static final String TAG = ApduChannel.class.getSimpleName();
   /**
    * Copied once from LogUtil.LOGGABLE; it gates only the HexLogger dumps and messages, while the
    * LogUtil.i call in sendApdu runs regardless.
    */
   static final boolean loggable;
   /**
    * Set by enqueueFrame when a non-empty frame's first payload value is 0x90, and cleared by
    * reset and cancel; nothing in this class reads it.
    */
   static boolean statusOk;
   /**
    * Released once per queued frame; exchange waits on it in 10 ms slices and drainSignals empties
    * it.
    */
   static final Semaphore dataAvailable;
   /**
    * Binary semaphore guarding the ring counters and slots shared by enqueueFrame, dequeueFrame,
    * drainSignals and availableFrames.
    */
   static final Semaphore bufferLock;
   /**
    * Must be set before sendApdu; while it is null every send fails with -2 and the exchange
    * returns its generic error.
    */
   public static FrameWriter writer;
   /**
    * Running counts of frames queued and consumed; writeCount - readCount is the number of unread
    * frames, and each count modulo 16 picks a slot.
    */
   static int readCount;
   static int writeCount;
   /**
    * Per-slot arrival time and stored length, indexed like the 8192-value slots of frameBuffer.
    */
   static long[] timestamps;
   static int[] lengths;
   static short[] frameBuffer;
   /**
    * Kept across onBytesReceived calls so that a frame split over several chunks is still
    * reassembled; exchange sets it back to 0 before some status requests.
    */
   static int parseState;
   static long payloadOffset;
   /**
    * Length of the event code plus data of the frame being parsed, with the two CRC bytes already
    * subtracted; payloadOffset is where the next byte goes in rxFrame.
    */
   static long payloadLength;
   static short[] rxFrame;
   static short[] rxBuffer;
   static byte[] txBytes;
   /**
    * alternateCommand selects command 8 when true and 0 when false; lastCommandKnown says whether
    * it has been matched to the device.
    */
   static volatile boolean lastCommandKnown;
   static volatile boolean alternateCommand;
   static short[] commandBuffer;
   static short[] txBuffer;
   static short[] recvBuffer;
   /**
    * Single-element out parameters filled by dequeueFrame.
    */
   static short[] eventCode;
   static long[] eventTime;
   static int[] eventLength;
   static short[] apduBuffer;
   static short[] respBuffer;
   /**
    * Nonzero makes exchange stop with its generic error at its next loop check.
    */
   private static volatile int cancelled;
   static volatile boolean resetRequested;

   private static int min(int a, int b) {
      int min;
      if(a <= b) {
         min = a;
      } else {
         min = b;
      }

      return min;
   }

   /**
    * Writes 0xFF 0xAA, the high and low byte of length + 3, their complements, the command and the
    * data, then the CRC high byte first. For length 4 that gives 0 and 7, then complements 255 and
    * 248, with the CRC over frame[2..10] stored at 11 and 12, and 13 returned. It returns 0 when
    * frameLength cannot hold length + 9.
    */
   private static int buildFrame(short commandId, short[] data, int length, short[] frame, int frameLength) {
      int sh;
      if(frameLength < length + 9) {
         sh = 0;
      } else {
         int lenh = (length + 3) >> 8;
         int lenl = (length + 3) & 255;
         frame[0] = (short)255;
         frame[1] = (short)170;
         frame[2] = (short)lenh;
         frame[3] = (short)lenl;
         frame[4] = (short)(~lenh & 255);
         frame[5] = (short)(~lenl & 255);
         frame[6] = commandId;
         if(length > 0) {
            System.arraycopy(data, 0, frame, 7, length);
         }

         // CRC 覆盖从长度字段到数据末尾
         int crc = crc16(frame, 2, length + 5);
         frame[length + 7] = (short)(crc >> 8);
         frame[length + 8] = (short)(crc & 255);
         sh = length + 9;
      }

      return sh;
   }

   /**
    * Bitwise CRC-16 with polynomial 0x8005, zero start, most significant bit first and no final
    * xor. Each set data bit is folded in as the polynomial's low part, so running it over a frame
    * followed by its own CRC, high byte first, yields 0. The receive parser relies on that to
    * accept frames.
    */
   private static int crc16(short[] buff, int start, int count) {
      int crc16 = 0;
      int stop = start + count;

      while(start < stop) {
         short mask = 128;

         while(mask != 0) {
            boolean xor = (crc16 & 0x8000) != 0;
            crc16 <<= 1;
            if(xor) {
               crc16 ^= 0x8005;
            }

            // Only the low 8 bits of each value are tested, so callers keep bytes as 0..255
            // shorts.
            xor = (buff[start] & mask) != 0;
            if(xor) {
               crc16 ^= 0x8005;
            }

            mask = (short)(mask >> 1);
         }

         ++start;
      }

      return 65535 & crc16;
   }

   /**
    * 固件升级和删除applet用了此接口，正常操作返回0，失败返回0xE0601701或0xE0601702
    * @param apdu 待发送的APDU
    * @param apduLength APDU长度，为0时只发送0xA4
    * @param response 响应缓冲区
    * @param respLength 响应长度输出
    * @return 状态码
    */
   public static synchronized int sendApdu(byte[] apdu, int apduLength, byte[] response, int[] respLength) {
      int cmdStatus = 0;
      LogUtil.i(TAG, "SendApdu: " + BytesUtil.bytesToHexString(apdu, 0, apduLength));
      if(loggable) {
         HexLogger.dump("APDU ", apdu, apduLength);
      }

      // A pending reset forgets the device's last command, so the next status reply sets it again.
      if(resetRequested) {
         lastCommandKnown = false;
         resetRequested = false;
      }

      // Cleared at the start of every call, so a cancel() that lands before this line does not
      // stop the exchange that follows.
      cancelled = 0;
      // apduBuffer and respBuffer are reused by every call; the method lock keeps two callers from
      // sharing them.
      if(apduLength == 0) {
         apduBuffer[0] = 164;
         cmdStatus = exchange(apduBuffer, 1, respBuffer, respLength);
      } else {
         for(int i = 0; i < apduLength; ++i) {
            // Bytes are widened to 0..255 so that buildFrame and crc16 see unsigned values.
            apduBuffer[i] = (short)(apdu[i] & 255);
         }

         cmdStatus = exchange(apduBuffer, apduLength, respBuffer, respLength);
      }

      // Any failure forgets the device's last command, so it is learned again on the next command.
      if(cmdStatus != 0) {
         lastCommandKnown = false;
      } else {
         // response must hold respLength[0] bytes. It is written only on success.
         for(int i = 0; i < respLength[0]; ++i) {
            response[i] = (byte)(respBuffer[i] & 255);
         }
      }

      if(cmdStatus != 0) {
         if(loggable) {
            HexLogger.log(String.format("Respond error %X", cmdStatus));
         }
      } else if(loggable) {
         HexLogger.dump("Respond ", response, respLength[0]);
      }

      // Flushed once per call, after both the request dump and the reply or error dump.
      if(loggable) {
         HexLogger.flush();
      }

      return cmdStatus;
   }

   private static int enqueueFrame(short[] buffer, int length) {
      int idx = writeCount % 16;
      acquire(bufferLock);
      // 获取device的状态码
      short status = buffer[4];
      if(length > 0 && status == 0x90) {
         statusOk = true;
      }

      timestamps[idx] = SystemClock.elapsedRealtime();
      lengths[idx] = length;
      // Copying from index 4 skips the length bytes and their complements, so a slot holds the
      // event code followed by its data, without the CRC.
      System.arraycopy(buffer, 4, frameBuffer, idx * 8192, length);
      ++writeCount;
      // Drops the oldest frame when the ring is full. After a write that leaves 16 frames unread,
      // readCount advances and 15 remain, so the next write slot never holds an unread frame.
      if(writeCount - readCount >= 16) {
         ++readCount;
      }

      bufferLock.release();
      // One permit per frame wakes a waiting exchange.
      dataAvailable.release();
      return length;
   }

   /**
    * Pops the oldest frame. event gets its code (255 when none is queued), rxLen gets the data
    * length after the code, and buf gets the data. It returns the stored length, or 0 when the
    * ring is empty.
    */
   private static int dequeueFrame(short[] event, long[] rxTime, int[] rxLen, short[] buf) {
      rxLen[0] = 0;
      event[0] = 255;
      acquire(bufferLock);
      int idx = readCount % 16;
      if(writeCount <= readCount) {
         bufferLock.release();
         return 0;
      }

      rxTime[0] = timestamps[idx];
      int len = lengths[idx];
      // A stored length of 1 means the frame held only the event code and no data.
      rxLen[0] = len - 1;
      if(len > 0) {
         event[0] = frameBuffer[idx * 8192];
      }

      if(len > 1) {
         System.arraycopy(frameBuffer, idx * 8192 + 1, buf, 0, rxLen[0]);
      }

      ++readCount;
      bufferLock.release();
      return len;
   }

   public static long elapsedRealtime() {
      return SystemClock.elapsedRealtime();
   }

   /**
    * Waits at most 10 ms for one permit and returns false on timeout or interrupt; exchange
    * ignores the result and uses the call only as a pause before checking the ring.
    */
   private static boolean acquireWithTimeout(Semaphore sem) {
      boolean r = false;

      try {
         r = sem.tryAcquire(10L, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

      return r;
   }

   /**
    * Narrows each value to a byte and hands the frame to the current writer. It returns 0 on
    * success, -2 with no writer and -1 when the writer reports failure; exchange turns any nonzero
    * result into its generic error.
    */
   private static int sendFrame(short[] buff, int len) {
      int err = 0;

      for(int bytes = 0; bytes < len; ++bytes) {
         txBytes[bytes] = (byte)buff[bytes];
      }

      if(loggable) {
         HexLogger.dump("Send ", txBytes, len);
      }

      // A single read of writer keeps the null check and the write on the same object.
      FrameWriter currentWriter = writer;
      if(currentWriter == null) {
         err = -2;
      } else if(!currentWriter.write(txBytes, len)) {
         err = -1;
      }

      if(err != 0 && loggable) {
         HexLogger.log(String.format("Send %dB failed", len));
      }

      return err;
   }

   /**
    * Must be called with each received chunk in arrival order, and len may not exceed 8192, the
    * size of rxBuffer. Bytes that do not form a valid frame are skipped until the next 0xFF 0xAA
    * header, and every frame that passes the CRC check is queued for exchange.
    */
   public static void onBytesReceived(byte[] buff, int len) {
      int bytes = 0;

      for(int frame = 0; frame < len; ++frame) {
         rxBuffer[frame] = (short)(255 & buff[frame]);
      }

      if(loggable) {
         HexLogger.dump("Recv ", buff, len);
      }

      while(bytes < len) {
         switch(parseState) {
            case 0:
               // 寻找帧头 0xFF
               while(bytes < len) {
                  if(rxBuffer[bytes++] == 255) {
                     parseState = 1;
                     break;
                  }
               }
               break;
            case 1:
               if(rxBuffer[bytes] == 170) {
                  parseState = 2;
               } else if(rxBuffer[bytes] == 255) {
                  parseState = 1;
               } else {
                  parseState = 0;
               }

               ++bytes;
               break;
            case 2:
               rxFrame[0] = rxBuffer[bytes++];
               parseState = 3;
               break;
            case 3:
               rxFrame[1] = rxBuffer[bytes++];
               parseState = 4;
               break;
            case 4:
               rxFrame[2] = rxBuffer[bytes++];
               parseState = 5;
               break;
            case 5:
               rxFrame[3] = rxBuffer[bytes++];
               // Each length byte must equal the complement of its partner; otherwise the header
               // is treated as noise and hunting restarts.
               if(rxFrame[0] == (255 & ~rxFrame[2]) && rxFrame[1] == (255 & ~rxFrame[3])) {
                  payloadLength = 256 * rxFrame[0] + rxFrame[1];
                  // The declared length counts the code, the data and 2 CRC bytes, so 2 is
                  // removed. The value 3 is the least allowed (a code only), and 8183 keeps the
                  // header, payload and CRC within rxFrame's 8192 values. For example, a declared
                  // 7 gives a payloadLength of 5: one code and four data values.
                  if(payloadLength >= 3L && (payloadLength -= 2L) <= 8183L) {
                     payloadOffset = 4L;
                     parseState = 6;
                  } else {
                     parseState = 0;
                  }
               } else {
                  parseState = 0;
               }
               break;
            case 6:
               // Copies whatever this chunk holds of the code and data, up to rxFrame index
               // payloadLength + 4; the rest arrives in later calls.
               int payload = min(len - bytes, (int)(payloadLength + 4L - payloadOffset));
               System.arraycopy(rxBuffer, bytes, rxFrame, (int)payloadOffset, payload);
               bytes += payload;
               payloadOffset += payload;
               if(payloadOffset == payloadLength + 4L) {
                  parseState = 7;
               }
               break;
            case 7:
               rxFrame[(int)(payloadLength + 4L)] = rxBuffer[bytes++];
               parseState = 8;
               break;
            case 8:
               rxFrame[4 + (int)payloadLength + 1] = rxBuffer[bytes++];
               // Covers the four length values, the payload and both CRC values, payloadLength + 6
               // in all (11 when payloadLength is 5); a frame that fails is dropped without
               // notice.
               if(crc16(rxFrame, 0, (int)(payloadLength + 6L)) == 0) {
                  enqueueFrame(rxFrame, (int)payloadLength);
               }

               parseState = 0;
               break;
            default:
               ++bytes;
               parseState = 0;
         }
      }

   }

   /**
    * Returns 0 with rapdu and rapduLen set, -530573566 for a malformed status or reply, or errcode
    * on idle timeout, too many timed sends, a send failure, status 4 or cancel. state runs 0
    * before any frame, 1 once the device is heard, 2 while sending the APDU, 3 after event 128, 4
    * while fetching chunks and 5 when the reply is done.
    */
   private static int exchange(short[] capdu, int capduLen, short[] rapdu, int[] rapduLen) {
      int errcode = -530573567;
      long lastRecvTime = SystemClock.elapsedRealtime();
      // Discards frames and permits left over from earlier traffic so that they are not read as
      // replies to this command.
      drainSignals();
      long lastBusyTime = 0L;
      int state;
      long lastSendTime;
      if(lastCommandKnown) {
         // Once that is known, the command toggles on every exchange, so the device can tell a new
         // command (0x08 or 0x00) from a retransmission of the previous one.
         alternateCommand = !alternateCommand;
         // Placing lastSendTime 50 s in the past makes the first timed send fire on the first
         // pass.
         lastSendTime = lastRecvTime - 50000L;
         state = 2;
      } else {
         drainSignals();
         lastSendTime = lastRecvTime - 50000L;
         state = 0;
      }

      int waitingBusy = 0;
      int timeoutCnt = 0;
      int cmdSent = 0;
      int fakeTimeout = 1;
      int totalRecvLenIdx = 0;
      int totalRecvLen = 0;
      int apduSendCount = 0;
      int pkgRecvLen = 0;

      while(cancelled == 0) {
         long ts = SystemClock.elapsedRealtime();
         // lastRecvTime 随收到的事件更新，因此这是空闲超时
         if(ts - lastRecvTime >= 15000L) {
            return errcode;
         }

         int sentlen;
         // Before any frame arrives, command 1 goes out with no data once per second; any received
         // frame then moves state 0 to 1.
         if(state == 0 && ts - lastSendTime >= 1000L) {
            //发送mVAES指令
            sentlen = buildFrame((short)1, null, 0, txBuffer, txBuffer.length);
            if(sendFrame(txBuffer, sentlen) != 0) {
               return errcode;
            }

            lastSendTime = SystemClock.elapsedRealtime();
         } else if(waitingBusy == 0 || ts - lastBusyTime > 1500L) {
            if(waitingBusy != 0 && ts - lastBusyTime > 1500L) {
               waitingBusy = 0;
            } else if(ts - lastSendTime >= 5000L) {
               int nextTimeoutCnt = timeoutCnt + 1;
               // Checked before the next send is counted, so six timed sends (counts 0 to 5) are
               // allowed and the seventh timeout fails.
               if(timeoutCnt > 5) {
                  if(loggable) {
                     HexLogger.log(String.format("Send time exceed %d@%d", 5, SystemClock.elapsedRealtime()));
                  }
                  return errcode;
               }

               if(state == 1) {
                  sentlen = buildFrame((short)1, null, 0, txBuffer, txBuffer.length);
                  if(sendFrame(txBuffer, sentlen) != 0) {
                     return errcode;
                  }

                  lastSendTime = SystemClock.elapsedRealtime();
                  timeoutCnt = nextTimeoutCnt;
               } else if(state == 2) {
                  // After the APDU has gone out once, later timeouts only ask for status. The APDU
                  // itself is resent only when a status reply resets cmdSent.
                  if(cmdSent != 0) {
                     parseState = 0;
                     sentlen = buildFrame((short)1, null, 0, txBuffer, txBuffer.length);
                  } else {
                     short cmd = (short)(alternateCommand ? 8 : 0); // 0x08 alternates with 0x00
                     sentlen = buildFrame(cmd, capdu, capduLen, txBuffer, txBuffer.length);
                     int nextApduSendCount = apduSendCount + 1;
                     if(apduSendCount > 0 && loggable) {
                        HexLogger.log(String.format("Send retry %d", nextApduSendCount));
                     }
                     apduSendCount = nextApduSendCount;
                  }

                  if(sendFrame(txBuffer, sentlen) != 0) {
                     return errcode;
                  }

                  lastSendTime = SystemClock.elapsedRealtime();
                  timeoutCnt = nextTimeoutCnt;
                  cmdSent = 1;
               } else if(state == 4) {
                  if(fakeTimeout == 0) {
                     if(loggable) {
                        HexLogger.log(String.format("fetch respond time out@%d", SystemClock.elapsedRealtime()));
                     }

                     parseState = 0;
                     sentlen = buildFrame((short)1, null, 0, txBuffer, txBuffer.length);
                     if(sendFrame(txBuffer, sentlen) != 0) {
                        return errcode;
                     }

                     lastSendTime = SystemClock.elapsedRealtime();
                     timeoutCnt = nextTimeoutCnt;
                     state = 3;
                  } else {
                     // 每个分块比前一个少一个字节：258, 257, ...
                     int dataLen = 0;
                     int swPos = 0;
                     // totalRecvLenIdx sits on a chunk boundary here, so swPos ends as the number
                     // of finished chunks. For a 600-byte reply, offset 0 asks for 258, offset 258
                     // gives swPos 1 and asks for 257, and offset 515 gives swPos 2 and asks for
                     // min(85, 256) = 85.
                     while(dataLen < totalRecvLenIdx) {
                        dataLen += 258 - swPos;
                        ++swPos;
                     }

                     pkgRecvLen = min(totalRecvLen - totalRecvLenIdx, 258 - swPos);
                     // Command 2 carries the offset and the chunk length, each as a high byte and
                     // a low byte.
                     commandBuffer[0] = (short)(totalRecvLenIdx >> 8);
                     commandBuffer[1] = (short)(totalRecvLenIdx & 255);
                     commandBuffer[2] = (short)(pkgRecvLen >> 8);
                     commandBuffer[3] = (short)(pkgRecvLen & 255);
                     sentlen = buildFrame((short)2, commandBuffer, 4, txBuffer, txBuffer.length);
                     if(sendFrame(txBuffer, sentlen) != 0) {
                        return errcode;
                     }

                     // Chunk requests leave timeoutCnt unchanged, so only the 15 s idle limit
                     // bounds them.
                     lastSendTime = SystemClock.elapsedRealtime();
                  }
               } else {
                  if(loggable) {
                     HexLogger.log(String.format("nop,request status@%d\r\n", SystemClock.elapsedRealtime()));
                  }

                  parseState = 0;
                  sentlen = buildFrame((short)1, null, 0, txBuffer, txBuffer.length);
                  if(sendFrame(txBuffer, sentlen) != 0) {
                     return errcode;
                  }

                  lastSendTime = SystemClock.elapsedRealtime();
                  // Up to 500 waits of 10 ms, about 5 s, for any frame after the status request,
                  // ending early when one arrives or on cancel.
                  for(int i = 0; i < 500; ++i) {
                     acquireWithTimeout(dataAvailable);
                     if(availableFrames() > 0) {
                        break;
                     }

                     if(cancelled != 0) {
                        return errcode;
                     }
                  }

                  timeoutCnt = nextTimeoutCnt;
               }
            }
         }

         // Sleeps up to 10 ms only when the ring is empty, so the loop does not spin.
         if(availableFrames() <= 0) {
            acquireWithTimeout(dataAvailable);
         }

         // fakeTimeout is set again only by events that expect a further chunk request. Otherwise the
         // next state 4 timeout restarts with a status request.
         fakeTimeout = 0;
         while(availableFrames() > 0) {
            dequeueFrame(eventCode, eventTime, eventLength, recvBuffer);
            short event = eventCode[0];
            lastRecvTime = eventTime[0];
            int rxLen = eventLength[0];
            if(loggable) {
               HexLogger.log(String.format("Recv event %X, %dB, %d @%d\r\n", event, rxLen, lastRecvTime, SystemClock.elapsedRealtime()));
            }

            if(state == 0) {
               state = 1;
            }

            switch(event) {
            // Event 128 moves state 2 to 3; in other states it only clears busy.
            case 128:
               if(state == 2) {
                  state = 3;
               }
               waitingBusy = 0;
               break;
            case 129:
               // Event 129 sets lastSendTime back so that the next pass sends again at once, and
               // fakeTimeout keeps state 4 on the chunk path.
               lastSendTime = SystemClock.elapsedRealtime() - 5000L;
               fakeTimeout = 1;
               waitingBusy = 0;
               break;
            case 130:
               // Event 130 marks the device busy; in state 1 it is also answered with command 4.
               if(state == 1) {
                  sentlen = buildFrame((short)4, null, 0, txBuffer, txBuffer.length);
                  if(sendFrame(txBuffer, sentlen) != 0) {
                     return errcode;
                  }

                  lastSendTime = SystemClock.elapsedRealtime();
                  lastBusyTime = lastRecvTime;
                  state = 1;
               } else {
                  lastBusyTime = lastRecvTime;
               }
               waitingBusy = 1;
               break;
            case 131: {
               // Event 131 must carry four values: a status kind in [0] (0 is rejected), a length
               // in [1] and [2], and the device's last command in [3].
               if(rxLen != 4) {
                  return -530573566;
               }

               if(recvBuffer[0] == 0) {
                  return -530573566;
               }

               // 命令标志与设备不一致时需要重发指令
               boolean flagMismatch = false;
               // The first status seen records the last command and picks alternateCommand so that
               // the next toggle differs from what the device last saw.
               if(!lastCommandKnown) {
                  // A device value of 8 sets alternateCommand false so that this exchange sends 0;
                  // a value of 0 or 255 sets it true so that it sends 8; any other value is
                  // rejected.
                  if(recvBuffer[3] != 0 && recvBuffer[3] != 255) {
                     if(recvBuffer[3] != 8) {
                        return -530573566;
                     }

                     lastCommandKnown = true;
                     alternateCommand = false;
                  } else {
                     lastCommandKnown = true;
                     alternateCommand = true;
                  }
               } else if(alternateCommand != (recvBuffer[3] == 8)) {
                  // Set back by 4900 ms, so the APDU goes out again about 100 ms later.
                  lastSendTime = SystemClock.elapsedRealtime() - 5000L + 100L;
                  cmdSent = 0;
                  flagMismatch = true;
               }

               if(!flagMismatch) {
                  if(state == 1) {
                     // Status 2 in state 1 is answered with command 4 and treated as busy.
                     if(recvBuffer[0] == 2) {
                        sentlen = buildFrame((short)4, null, 0, txBuffer, txBuffer.length);
                        if(sendFrame(txBuffer, sentlen) != 0) {
                           return errcode;
                        }

                        lastSendTime = SystemClock.elapsedRealtime();
                        lastBusyTime = lastRecvTime;
                        state = 1;
                        waitingBusy = 1;
                        break;
                     }

                     // Statuses 1, 3 and 4 fall through to the end of this case, which moves to
                     // state 2 with the APDU due at once; other statuses are ignored.
                     if(recvBuffer[0] != 1 && recvBuffer[0] != 3 && recvBuffer[0] != 4) {
                        waitingBusy = 0;
                        break;
                     }

                     lastSendTime = SystemClock.elapsedRealtime() - 5000L;
                  } else if(state == 2 || state == 3) {
                     if(recvBuffer[0] == 2) {
                        lastBusyTime = lastRecvTime;
                        waitingBusy = 1;
                        break;
                     }

                     if(state == 2 && recvBuffer[0] == 1) {
                        // When the device still reports the command just sent, the loop keeps
                        // waiting; otherwise cmdSent = 0 makes the APDU go out again at once.
                        if(recvBuffer[3] == (alternateCommand ? 8 : 0)) {
                           waitingBusy = 0;
                           break;
                        }

                        lastSendTime = SystemClock.elapsedRealtime() - 5000L;
                        cmdSent = 0;
                     } else if(recvBuffer[0] == 3) {
                        // Total reply length, high byte first; it must fit in recvBuffer, which
                        // holds 8192 values.
                        totalRecvLen = 256 * recvBuffer[1] + recvBuffer[2];
                        if(totalRecvLen > recvBuffer.length) {
                           return -530573566;
                        }

                        lastSendTime = SystemClock.elapsedRealtime() - 5000L;
                        state = 4;
                        totalRecvLenIdx = 0;
                        fakeTimeout = 1;
                        waitingBusy = 0;
                        break;
                     } else {
                        if(recvBuffer[0] == 4) {
                           // Status 4 ends the exchange with errcode in states 2 and 3, and also
                           // in state 4 below.
                           return errcode;
                        }

                        waitingBusy = 0;
                        break;
                     }
                  } else {
                     if(state == 4 && recvBuffer[0] == 4) {
                        return errcode;
                     }

                     waitingBusy = 0;
                     break;
                  }
               }

               // Reached on a command mismatch, on status 1, 3 or 4 in state 1, or on a state 2
               // status 1 naming another command; each of these sends the APDU next.
               fakeTimeout = 1;
               waitingBusy = 0;
               state = 2;
               break;
            }
            case 132:
               // Event 132 holds the whole reply, at least 2 values long; it is accepted only in
               // states 3 and 4, where it completes the exchange.
               if(rxLen < 2) {
                  return -530573566;
               }

               if(state != 3 && state != 4) {
                  waitingBusy = 0;
               } else {
                  System.arraycopy(recvBuffer, 0, rapdu, 0, rxLen);
                  rapduLen[0] = rxLen;
                  waitingBusy = 0;
                  state = 5;
               }
               break;
            case 133:
               if(rxLen <= 0) {
                  return -530573566;
               }

               // Event 133 is one chunk, kept only when its size equals the requested pkgRecvLen;
               // the next chunk request goes out at once until totalRecvLen is reached.
               if(state == 4 && pkgRecvLen == rxLen) {
                  System.arraycopy(recvBuffer, 0, rapdu, totalRecvLenIdx, rxLen);
                  totalRecvLenIdx += rxLen;
                  if(totalRecvLenIdx > totalRecvLen) {
                     return -530573566;
                  }

                  if(totalRecvLenIdx == totalRecvLen) {
                     rapduLen[0] = totalRecvLen;
                     waitingBusy = 0;
                     state = 5;
                  } else {
                     lastSendTime = SystemClock.elapsedRealtime() - 5000L;
                     fakeTimeout = 1;
                     waitingBusy = 0;
                  }
               } else {
                  waitingBusy = 0;
               }
               break;
            case 134:
               // Event 134 in states 0 and 1 settles in state 1 and makes a status request due at
               // once.
               if(state != 0 && state != 1) {
                  waitingBusy = 0;
               } else {
                  lastSendTime = SystemClock.elapsedRealtime() - 5000L;
                  fakeTimeout = 1;
                  waitingBusy = 0;
                  state = 1;
               }
               break;
            default:
               waitingBusy = 0;
            }

            // Draining stops once the reply is complete; frames still queued are thrown away by
            // the next exchange's drainSignals.
            if(state >= 5) {
               break;
            }
         }

         if(state >= 5) {
            return 0;
         }
      }

      // Reached only after cancel.
      return errcode;
   }

   /**
    * Takes effect at the next sendApdu, which then clears lastCommandKnown.
    */
   public static void reset() {
      resetRequested = true;
      statusOk = false;
   }

   /**
    * Stops an exchange at its next loop check or during a status wait. It also forces the device's
    * last command to be learned again on the next command.
    */
   public static void cancel() {
      cancelled = 1;
      resetRequested = true;
      statusOk = false;
   }

   private static void acquire(Semaphore semaphore) {
      try {
         semaphore.acquire();
      } catch (InterruptedException e) {
         e.printStackTrace();
      }

   }

   /**
    * Under the ring lock, marks every queued frame as read, then takes all pending permits.
    */
   private static void drainSignals() {
      acquire(bufferLock);
      readCount = writeCount;

      while(dataAvailable.tryAcquire()) {
         ;
      }

      bufferLock.release();
   }

   private static int availableFrames() {
      acquire(bufferLock);
      int num = writeCount - readCount;
      bufferLock.release();
      return num;
   }

   static {
      loggable = LogUtil.LOGGABLE;
      statusOk = false;
      dataAvailable = new Semaphore(0);
      bufferLock = new Semaphore(1);
      writer = null;
      readCount = 0;
      writeCount = 0;
      timestamps = new long[16];
      lengths = new int[16];
      // 16 slots of 8192 values each.
      frameBuffer = new short[131072];
      parseState = 0;
      payloadOffset = 0L;
      payloadLength = 0L;
      rxFrame = new short[8192];
      rxBuffer = new short[8192];
      txBytes = new byte[8192];
      lastCommandKnown = false;
      alternateCommand = false;
      commandBuffer = new short[64];
      txBuffer = new short[8192];
      recvBuffer = new short[8192];
      eventCode = new short[]{0};
      eventTime = new long[]{0L};
      eventLength = new int[]{0};
      apduBuffer = new short[8192];
      respBuffer = new short[8192];
      cancelled = 0;
      resetRequested = false;
   }
}
