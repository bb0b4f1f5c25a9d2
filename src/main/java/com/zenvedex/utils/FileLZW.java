package com.zenvedex.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * LZW expander for big-endian packed codes that start at 9 bits and widen up to 14. Codes 0-255
 * are literal bytes, 256 clears the table and 257 ends the data.
 */
public class FileLZW {
	private static int CHECK_TIME = 100; // Checkpoint
	private static int CLEAR_TABLE = 256; // Clear table marker
	private static int FIRST_CODE = 258; // First free code
	private static int INIT_BITS = 9; // Starting code bit size
	private static int MAX_BITS = 14; // Largest code bit size
	private static int TERMINATOR = (CLEAR_TABLE + 1); // EOF code

	/**
	 * Must exceed 2^MAX_BITS (16384) so that every code up to MAXVAL(MAX_BITS) indexes the table
	 * arrays directly.
	 */
	private static int TABLE_SIZE = 18041;

	private static int HASHING_SHIFT = (MAX_BITS - 8);

	long bytes_in, bytes_out;

	long checkpoint;
	long max_code; // Largest code usable with those bits

	int num_bits; // num_bits = INIT_BITS <= n <= MAX_BITS

	int[] code_value; // This is the code value array
	int[] prefix_code; // This array holds the prefix codes
	int[] append_character; // This array holds the appended char.
	int[] decode_stack = new int[4000]; // Decoding stack.

	int decode_stack_pos = 0;

	long output_bit_buffer; // Output bit buffer
	int output_bit_count; // Number of bits in the output buffer
	int input_bit_buffer; // Input bit buffer
	int input_bit_count; // Number of bits in the input buffer

	public FileLZW() {

		InitGlobalVar();
		code_value = new int[TABLE_SIZE];
		prefix_code = new int[TABLE_SIZE];
		append_character = new int[TABLE_SIZE];
		for (int i = 0; i < TABLE_SIZE; i++) {
			code_value[i] = 0;
			prefix_code[i] = 0;
			append_character[i] = 0;
		}
	}

	void InitGlobalVar() {

		num_bits = INIT_BITS;
		bytes_in = 0;
		bytes_out = 0;
		checkpoint = CHECK_TIME;
		max_code = MAXVAL(num_bits);

	}

	// find match character
	public int find_match(int hash_prefix, int hash_character) {
		int index, offSet;

		// A byte character with a prefix below 16384 keeps the index below 16384. Example:
		// character 65 and prefix 300 give 4460, and probing then steps down by 13581, wrapping at
		// zero.
		index = (hash_character << HASHING_SHIFT) ^ hash_prefix;

		if (index == 0)
			offSet = 1;
		else
			offSet = TABLE_SIZE - index;
		while (true) {
			if (code_value[index] == -1)
				return (index);
			if (prefix_code[index] == hash_prefix
					&& append_character[index] == hash_character)
				return (index);
			index -= offSet;
			if (index < 0)
				index += TABLE_SIZE;
		}
	}

	// decode a string from the
	// string table
	/**
	 * @param decode_stack     stack receiving the decoded characters
	 * @param decode_stack_pos position of the first character to write
	 * @param code             code to decode
	 * @return position of the last written character, or null on an invalid code
	 */
	Integer decode_string(int[] decode_stack, int decode_stack_pos, int code) {

		int count;
		Integer character;

		// Walks the prefix chain and writes characters from last to first, upward from
		// decode_stack_pos. The root byte ends at the returned index, so the string reads back
		// from there down to the start.
		count = 0;
		while (true) {

			if (code > 255) { // Singe character
				// Keeps one slot free for the root byte written after the loop.
				if (code >= TABLE_SIZE
						|| decode_stack_pos >= decode_stack.length - 1)
					return null;

				character = append_character[code];
				decode_stack[decode_stack_pos++] = character.intValue();
				code = prefix_code[code];
				// Caps the walk so that a cyclic prefix chain from corrupt input cannot loop
				// forever.
				if (count++ >= 4000)
					return null;
			} else
				break;

		}

		decode_stack[decode_stack_pos] = code;
		return decode_stack_pos;

	}

	// Input and Output codes
	// This is the code input routine

	int input_code(BufferedInputStream input_file) throws IOException {
		int code;

		// Keeps at least 25 bits buffered, with each new byte placed just below the bits already
		// held. At the end of the stream the bits left must still hold a whole code, else it throws.
		while (input_bit_count <= 24) {
			long tmp = input_file.read();
			if (tmp < 0 && input_bit_count >= num_bits)
				break;
			if (tmp < 0)
				throw new EOFException("Unexpected end of compressed data");
			input_bit_buffer |= tmp << (24 - input_bit_count);
			input_bit_count += 8;
		}
		// The unsigned shift takes the top num_bits without sign extension. Example: at 9 bits, 32
		// buffered bits yield one code and leave 23.
		code = (input_bit_buffer >>> (32 - num_bits));
		input_bit_buffer <<= (num_bits);
		input_bit_count -= num_bits;
		return code;
	}

	// This is the code output routine.
	// num_bits is assumed < 16
	void output_code(FileOutputStream output_file, int code) throws IOException {
		int tmp1 = 32 - num_bits - output_bit_count;

		output_bit_buffer |= (long) code << tmp1;
		output_bit_count += num_bits;
		while (output_bit_count >= 8) {
			int out_byte = (int) (output_bit_buffer >> (32 - 8));
			// write keeps only the low 8 bits, so bits shifted above bit 31 never reach the
			// output.
			output_file.write(out_byte);
			output_bit_buffer <<= 8;
			output_bit_count -= 8;
			bytes_out++;
		}
	}

	public boolean expand(String fileIn, String fileOut) throws IOException {
		if (fileIn == null || fileOut == null)
			return false;
		File input_file = new File(fileIn);
		File output_file = new File(fileOut);
		try (BufferedInputStream bfis = new BufferedInputStream(new FileInputStream(
				input_file));
				BufferedOutputStream bfos = new BufferedOutputStream(
						new FileOutputStream(output_file))) {
			// Resets the width and input bit state so that one instance can expand several files
			// in turn.
			InitGlobalVar();
			input_bit_count = 0;
			input_bit_buffer = 0;
			return expand(bfis, bfos);
		}
	}

	/* This is the expansion routine.*/
	boolean expand(BufferedInputStream input_file, BufferedOutputStream output_file)
			throws IOException {
		int next_code = FIRST_CODE;
		int old_code = 0;
		Integer new_code;
		Integer string;
		int character = 0;
		int input_code_counter = 0;
		// true while the next code is the first one after a start or a table clear
		boolean first_after_clear = true;
		System.out.println("Expanding\n");
		while (true) {
			new_code = input_code(input_file);
			if (new_code.intValue() == TERMINATOR) {
				return true;
			}
			// The first code after a start or a clear is a literal byte and adds no table entry.
			if (first_after_clear) {
				character = new_code.intValue();
				output_file.write(new_code.intValue());
				old_code = new_code.intValue();
				first_after_clear = false;
				continue;
			}
			if (new_code.intValue() == CLEAR_TABLE) {
				num_bits = INIT_BITS;
				next_code = FIRST_CODE;
				max_code = MAXVAL(num_bits);
				first_after_clear = true;
				continue;
			}
			input_code_counter++;
			if (input_code_counter >= 1000)
				input_code_counter = 0;

			// A code above next_code cannot be decoded, so expansion stops with false.
			if (new_code.intValue() > next_code) {
				string = null;
			} else if (new_code.intValue() >= next_code) {

				decode_stack[decode_stack_pos] = character;
				string = decode_string(decode_stack, decode_stack_pos + 1,
						old_code);

			} else {
				string = decode_string(decode_stack, decode_stack_pos,
						new_code.intValue());
			}

			if (string == null) {
				System.out
						.println("-------------- error:string == null --------------------");
				return false;
			}

			// The top entry holds the string's first character. Emitting from the top down
			// restores the original order.
			character = decode_stack[string.intValue()];
			for (; string >= decode_stack_pos; string--)
				output_file.write(decode_stack[string]);

			if (next_code <= max_code) {
				prefix_code[next_code] = old_code;
				append_character[next_code] = character;
				next_code++;
				// The width grows once next_code reaches max_code. At 9 bits, adding entry 510
				// switches to 10 bits with max_code 1023, and the encoder must widen at the same
				// point. After entry 16383, no entries are added until a clear.
				if (next_code == max_code && num_bits < MAX_BITS) {
					num_bits++;
					max_code = MAXVAL(num_bits);
				}
			}

			old_code = new_code;
		}

	}

	/**
	 * Example: 9 gives 511 and 14 gives 16383.
	 */
	public int MAXVAL(int n) {
		return (1 << n) - 1; // 2 ^n -1
	}

}
